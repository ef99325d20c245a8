/*
 * Static helpers for the app. They log under one tag and build multipart and text request bodies
 * for Retrofit uploads. They also fetch provinces and request types into static fields of
 * MainActivity, retrying every 2 seconds while a connectivity probe succeeds. The remaining
 * helpers scroll a form when the keyboard appears, check whether a package is installed and colour
 * the navigation bar. The connectivity probe is a blocking DNS lookup with a 3-second limit.
 */
package net.seltetor.shahrdary.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ScrollView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import net.seltetor.shahrdary.AppClass;
import net.seltetor.shahrdary.R;
import net.seltetor.shahrdary.activitys.MainActivity;
import net.seltetor.shahrdary.models.ProvinceModel;
import net.seltetor.shahrdary.models.RequestTypeModel;
import net.seltetor.shahrdary.networking.RetrofitProvider;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Utils {

    public static void log(String msg) {
        Log.e("LogTracker", msg);
    }

    public static MultipartBody.Part profileImageBuilder(File image) {
        MultipartBody.Part body;
        if (image != null) {
            RequestBody requestFile =
                    RequestBody.create(MediaType.parse("image/*"), image);
            body = MultipartBody.Part.createFormData("image", image.getName(), requestFile);
        } else {
            RequestBody RbBody = RequestBody
                    .create(MediaType.parse("text/plain"), "");
            body = MultipartBody.Part.createFormData("img", "", RbBody);
        }
        return body;
    }

    public static MultipartBody.Part imageBuilder(File file, String type) {
        MultipartBody.Part body;
        if (file != null) {
            RequestBody requestFile =
                    RequestBody.create(MediaType.parse("audio/*"), file);
            body = MultipartBody.Part.createFormData(type, file.getName(), requestFile);
        } else {
            RequestBody RbBody = RequestBody
                    .create(MediaType.parse("text/plain"), "");
            body = MultipartBody.Part.createFormData("some", "", RbBody);
        }
        return body;
    }

    public static MultipartBody.Part voiceBuilder(File voice) {
        MultipartBody.Part body;
        if (voice != null) {
            RequestBody requestFile =
                    RequestBody.create(MediaType.parse("audio/*"), voice);
            body = MultipartBody.Part.createFormData("voice", voice.getName(), requestFile);
        } else {
            RequestBody RbBody = RequestBody
                    .create(MediaType.parse("text/plain"), "");
            body = MultipartBody.Part.createFormData("some", "", RbBody);
        }
        return body;
    }

    public static RequestBody textBuilder(String descriptions) {
        // Null becomes an empty string, so a text/plain body is always returned.
        if (descriptions == null) {
            descriptions = "";
        }
        return RequestBody
                .create(MediaType.parse("text/plain"), descriptions);
    }

    /**
     * Runs asynchronously. On success the list is stored in MainActivity.provinceList. A non-2xx
     * response or a network failure schedules a retry through tryProvinceAgain.
     */
    public static void getProvinces() {
        RetrofitProvider rf = new RetrofitProvider();
        Call<ArrayList<ProvinceModel>> call = rf.getApi().getProvinces();
        call.enqueue(new Callback<ArrayList<ProvinceModel>>() {
            @Override
            public void onResponse(Call<ArrayList<ProvinceModel>> call, Response<ArrayList<ProvinceModel>> response) {
                if (response.isSuccessful()) {
                    MainActivity.provinceList = response.body();
                    log("Province Size : " + response.body().size());
                } else {
                    // The retry is scheduled before the error body is read, so a failure while
                    // reading it does not prevent the retry.
                    tryProvinceAgain();
                    try {
                        String error = response.errorBody().string();
                        log("Error Body: " + error);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ArrayList<ProvinceModel>> call, Throwable t) {
                tryProvinceAgain();
                log("MSG : " + t.getMessage());
            }
        });
    }

    /**
     * On success the list is kept in two places: as JSON through AppClass.saveRequestTypes and in
     * memory as MainActivity.requestTypes.
     */
    public static void getRequestType() {
        final Gson gson = new Gson();
        RetrofitProvider rf = new RetrofitProvider();
        Call<ArrayList<RequestTypeModel>> call = rf.getApi().getRequestTypes();
        call.enqueue(new Callback<ArrayList<RequestTypeModel>>() {
            @Override
            public void onResponse(Call<ArrayList<RequestTypeModel>> call, Response<ArrayList<RequestTypeModel>> response) {
                if (response.isSuccessful()) {
                    // The TypeToken gives Gson the full generic list type to serialise against.
                    String requestTypes = gson.toJson(response.body(),
                            new TypeToken<ArrayList<RequestTypeModel>>() {
                            }.getType());
                    AppClass.saveRequestTypes(requestTypes);
                    MainActivity.requestTypes = response.body();
                    log("RequestType Size : " + response.body().size());
                } else {
                    tryRequestTypeAgain();
                    try {
                        String error = response.errorBody().string();
                        log("Error Body: " + error);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ArrayList<RequestTypeModel>> call, Throwable t) {
                tryRequestTypeAgain();
                log("MSG : " + t.getMessage());
            }
        });

    }

    /**
     * A retry is scheduled only if the connectivity probe succeeds, so failures without
     * connectivity end the retry loop. That probe can block the calling thread for up to 3
     * seconds. new Handler() binds to the calling thread's looper, which for Retrofit callbacks on
     * Android is the main thread.
     */
    private static void tryProvinceAgain() {
        if (isInternetAvailable()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getProvinces();
                }
            }, 2000);
        }
    }

    private static void tryRequestTypeAgain() {
        if (isInternetAvailable()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getRequestType();
                }
            }, 2000);
        }
    }

    /**
     * Converts a fixed 200 dp to pixels for the current display density. At density 2.0 the result
     * is 400 px.
     */
    private static float dpToPx(Context context) {
        Resources r = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200,
                r.getDisplayMetrics());
    }

    public static void fixLayoutWithKeyboard(final Context context,
                                             final ScrollView scroll) {
        // This listener runs on every layout pass and is never removed.
        scroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Treats a gap larger than 200 dp between the root view and the ScrollView as the
                // soft keyboard being shown. In that case it scrolls to 50 px above the view's
                // bottom coordinate.
                int heightDiff = scroll.getRootView().getHeight() - scroll.getHeight();
                if (heightDiff > dpToPx(context)) {
                    scroll.post(new Runnable() {
                        @Override
                        public void run() {
                            scroll.scrollTo(0, scroll.getBottom() - 50);
                        }
                    });
                }


            }
        });
    }

    public static boolean isPackageInstalled(String pkgName, PackageManager packageManager) {
        boolean found = true;
        // A package counts as installed unless getPackageInfo throws NameNotFoundException.
        try {
            packageManager.getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }
        return found;
    }


    public static boolean isInternetAvailable() {
        Boolean state = false;
        try {
            // Runs the lookup on an AsyncTask and waits at most 3 seconds. A timeout or any other
            // exception leaves the result false.
            state = new getInternetAvalaible().execute().get(3, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        log("InternetState : " + state);
        return state;
    }

    public static void setNavigationBarColor( AppCompatActivity a) {
        Window window;
        // setNavigationBarColor exists only from API 21, so older devices keep their default
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window = a.getWindow();
            window.setNavigationBarColor(ContextCompat.getColor(a, R.color.colorPrimary));
        }
    }

    private static class getInternetAvalaible extends AsyncTask<Void, Boolean, Boolean> {


        private Boolean state = false;

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // state becomes true whenever the host name resolves, because an InetAddress never
                // equals a String. An UnknownHostException leaves it false.
                state = !InetAddress.getByName("www.yahoo.com").equals("");
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            publishProgress(state);
            return state;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
        }
    }


}
