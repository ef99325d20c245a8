/*
 * Shows Google Maps in a full-screen WebView centred on coordinates passed as double extras, with
 * the base context wrapped by ViewPump like the app's other activities.
 */
package net.seltetor.shahrdary.activitys;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import net.seltetor.shahrdary.helper.Utils;

public class MapsActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    // shows the place given by the extras "lat" and "lng" on the maps page
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.setNavigationBarColor(this);
        super.onCreate(savedInstanceState);

        // A missing extra defaults to 0, so with neither extra set the query becomes 0.0,0.0
        // instead of failing.
        double lat = getIntent().getDoubleExtra("lat", 0);
        double lng = getIntent().getDoubleExtra("lng", 0);

        WebView map = new WebView(this);
        map.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links and redirects inside this WebView instead of handing
        // them to an external browser.
        map.setWebViewClient(new WebViewClient());
        setContentView(map);
        // The doubles are joined using Java's default formatting, so lat 35.7 and lng 51.4 give
        // q=35.7,51.4.
        map.loadUrl("http://maps.google.com/maps?q=" + lat + "," + lng);
    }
}
