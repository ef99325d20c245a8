/*
 * Retrofit declarations for the backend, with paths relative to the base URL given to the Retrofit
 * builder. verify posts a mobile number, and register posts that number with a code to get a
 * UserModel that holds api_token. The other user-specific calls pass that token either as a query
 * parameter or as a multipart text part. Typed returns are converted from JSON, while ResponseBody
 * returns leave the raw body for the caller to parse.
 */
package net.seltetor.shahrdary.networking;

import java.util.ArrayList;

import net.seltetor.shahrdary.models.Phones;
import net.seltetor.shahrdary.models.ProvinceModel;
import net.seltetor.shahrdary.models.RequestTypeModel;
import net.seltetor.shahrdary.models.UserModel;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface ApiInterface {

    @FormUrlEncoded
    @POST("api/verify")
    Call<ResponseBody> verify(@Field("mobile") String mobile);

    @FormUrlEncoded
    @POST("api/register")
    Call<UserModel> register(@Field("mobile") String mobile, @Field("code") String code);

    /**
     * The token travels in the query string, for example api/user?api_token=abc.
     */
    @GET("api/user")
    Call<UserModel> checkToken(@Query("api_token") String token);

    @Multipart
    @POST("api/profile")
    Call<ResponseBody> updateProfile(@Part("api_token") RequestBody token,
                                     @Part("name") RequestBody name,
                                     @Part("sex") RequestBody gender,
                                     @Part MultipartBody.Part image,
                                     @Part("day") RequestBody day,
                                     @Part("month") RequestBody month,
                                     @Part("year") RequestBody year,
                                     @Part("province") RequestBody province,
                                     @Part("city") RequestBody city);

    /**
     * Converted from a JSON array, and sent without a token.
     */
    @GET("api/provinces")
    Call<ArrayList<ProvinceModel>> getProvinces();

    @GET("api/request-types")
    Call<ArrayList<RequestTypeModel>> getRequestTypes();

    /**
     * The voice part and the five image parts follow the same null rule, so any of them left null
     * is simply not sent and a request can carry fewer than five images.
     */
    @Multipart
    @POST("api/requests")
    Call<ResponseBody> sendProblem(@Part("api_token") RequestBody token,
                                   @Part("lat") RequestBody lat,
                                   @Part("lng") RequestBody lng,
                                   @Part("category") RequestBody category,
                                   @Part("description") RequestBody description,
                                   @Part MultipartBody.Part voice,
                                   @Part MultipartBody.Part image1,
                                   @Part MultipartBody.Part image2,
                                   @Part MultipartBody.Part image3,
                                   @Part MultipartBody.Part image4,
                                   @Part MultipartBody.Part image5);

    /**
     * Same path as sendProblem, but a GET with the token in the query; the caller parses the raw
     * body.
     */
    @GET("api/requests")
    Call<ResponseBody> getHistory(@Query("api_token") String token);

    @GET("api/emergency-phones")
    Call<ArrayList<Phones>> getEmergencyPhones();
}
