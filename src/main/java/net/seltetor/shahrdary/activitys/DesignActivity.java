/*
 * Displays the activity_design layout. The base context is wrapped by ViewPump so that layout
 * inflation goes through it, and the navigation bar colour is set before super.onCreate runs.
 */
package net.seltetor.shahrdary.activitys;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import net.seltetor.shahrdary.R;
import net.seltetor.shahrdary.helper.Utils;

public class DesignActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.setNavigationBarColor(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_design);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
