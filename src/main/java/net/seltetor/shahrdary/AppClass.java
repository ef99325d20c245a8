/*
 * Sets up app-wide state when the process starts: it keeps the default SharedPreferences in a
 * static field and installs a ViewPump interceptor that gives inflated views a default font.
 * Static setter and getter pairs then store session values in those preferences (category id,
 * mobile number, API token, request types, profile name, image link and a profile-filled flag).
 * Every string getter returns "" when nothing was saved, and the profile flag returns false. The
 * static accessors only work after onCreate has run.
 */
package net.seltetor.shahrdary;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

public class AppClass extends Application {

    /**
     * Shared by every static accessor. It is assigned only in onCreate, so calling an accessor
     * before the Application exists would dereference null.
     */
    private static SharedPreferences preferences;

    private static final String CATEGORY_SAVE_KEY = "category_name_save_key";
    private static final String MOBILE_SAVE_KEY = "mobile_number_save_key";
    private static final String API_TOKEN_SAVE_KEY = "api_token_save_key";
    private static final String REQUEST_TYPE_LIST_KEY = "request_type_list_key";
    private static final String PROFILE_NAME = "profile_name_key";
    private static final String IMAGE_LINK_KEY = "image_link_key";
    private static final String IS_PROFILE_FILLED = "is_profile_filled_key";

    @Override
    public void onCreate() {
        super.onCreate();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Views get fonts/yekan.ttf by default, and the fontPath attribute can override it per
        // view. This only applies where an activity wraps its base context with
        // ViewPumpContextWrapper.
        ViewPump.init(ViewPump.builder().addInterceptor(new CalligraphyInterceptor(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/yekan.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()
        )).build());
    }

    /**
     * Stored as a string, so saving 7 writes "7". Callers read it back through getCategoryId as a
     * String, which is "" if it was never set.
     */
    public static void setCategoryId(int catId) {
        preferences.edit().putString(CATEGORY_SAVE_KEY, String.valueOf(catId)).apply();
    }

    public static String getCategoryId() {
        return preferences.getString(CATEGORY_SAVE_KEY, "");
    }

    public static void setMobileNumber(String number) {
        preferences.edit().putString(MOBILE_SAVE_KEY, number).apply();
    }

    public static String getMobileNumber() {
        return preferences.getString(MOBILE_SAVE_KEY, "");
    }

    public static void setApiToken(String token) {
        preferences.edit().putString(API_TOKEN_SAVE_KEY, token).apply();
    }

    public static String getApiToken() {
        return preferences.getString(API_TOKEN_SAVE_KEY, "");
    }

    /**
     * Logs at error level under the tag "LogTracker ", so these messages show even with verbose
     * levels filtered.
     */
    public static void log(String msg) {
        Log.e("LogTracker ", msg);
    }

    public static void saveRequestTypes(String types) {
        preferences.edit().putString(REQUEST_TYPE_LIST_KEY, types).apply();
    }

    public static String getRequestTypes() {
        return preferences.getString(REQUEST_TYPE_LIST_KEY, "");
    }

    public static void saveName(String name) {
        preferences.edit().putString(PROFILE_NAME, name).apply();
    }

    public static String getName() {
        return preferences.getString(PROFILE_NAME, "");
    }

    public static void saveImage(String link) {
        preferences.edit().putString(IMAGE_LINK_KEY, link).apply();
    }

    public static String getImage() {
        return preferences.getString(IMAGE_LINK_KEY, "");
    }

    public static void saveProfileFilled(Boolean filled) {
        preferences.edit().putBoolean(IS_PROFILE_FILLED, filled).apply();
    }

    /**
     * Stays false until saveProfileFilled(true) is called; ProfileActivity does this after a
     * successful update.
     */
    public static Boolean getProfileFilled() {
        return preferences.getBoolean(IS_PROFILE_FILLED, false);
    }
}
