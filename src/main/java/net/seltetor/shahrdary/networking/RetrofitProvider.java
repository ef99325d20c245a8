/*
 * Builds the Retrofit client for ApiInterface with Gson bodies; every getApi call reads the base
 * URL again from the shahrdary.server property, else the fixed URL, so a value set after
 * construction still takes effect.
 */
package net.seltetor.shahrdary.networking;

import android.content.Context;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitProvider {

    // the city's report server; runs and tests point it elsewhere with -Dshahrdary.server=URL
    private static final String SERVER_SETTING = "shahrdary.server";
    private static final String SERVER_URL = "https://reports.example/";

    public RetrofitProvider() {
    }

    /**
     * The context is never used, so both constructors give the same provider.
     */
    public RetrofitProvider(Context context) {
    }

    public ApiInterface getApi() {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty(SERVER_SETTING, SERVER_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiInterface.class);
    }
}
