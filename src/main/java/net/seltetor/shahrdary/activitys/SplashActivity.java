/*
 * Entry screen. It starts the province and request-type fetches through Utils, then routes on the
 * stored API token: an empty token opens phone submission and any other token opens the main
 * screen. It then finishes itself, so Back does not return here.
 */
package net.seltetor.shahrdary.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import net.seltetor.shahrdary.AppClass;
import net.seltetor.shahrdary.helper.Utils;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.setNavigationBarColor(this);
        super.onCreate(savedInstanceState);

        Utils.getProvinces();
        Utils.getRequestType();

        // equalsIgnoreCase("") matches only the empty string, so only an empty token counts as
        // logged out.
        if (AppClass.getApiToken().equalsIgnoreCase("")) {
            startActivity(new Intent(this, SubmitPhoneActivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
