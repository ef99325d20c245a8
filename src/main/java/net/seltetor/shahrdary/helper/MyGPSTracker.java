/*
 * Static helper that keeps one shared LocationManager and one LocationListener. getGPS registers
 * for location updates and forwards each fix to the caller's listener, replacing any earlier
 * registration. The other methods query the same manager, and lm is assigned only in getGPS, so
 * getGPS must run before CheckGpsEnable, CheckNetLocEnable or getLastKnownLocation.
 */
package net.seltetor.shahrdary.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import net.seltetor.shahrdary.Interfaces.onLocationReceiveListener;

public class MyGPSTracker {

    /**
     * Shared by all static methods and set only by getGPS.
     */
    private static LocationManager lm;
    private static LocationListener locationListener;

    @SuppressLint("MissingPermission")
    public static void getGPS(final Context ctx, final onLocationReceiveListener listener) {
        // Unregisters the previous listener, using the manager that registered it, so at most one
        // listener from this class is active at a time.
        if (locationListener != null)
            lm.removeUpdates(locationListener);
        lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Utils.log(String.valueOf(location.getLatitude()));
                Utils.log(String.valueOf(location.getLongitude()));
                Utils.log("MyGPSTracker : location Received");
                listener.onLocationReceive(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Utils.log("Status Changed" + status);
            }

            @Override
            public void onProviderEnabled(String provider) {
                Log.d("Provider Enabled", provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                Utils.log("Provider Disabled" + provider);
            }
        };

        Criteria mCriteria = new Criteria();
        // Asks for fine accuracy when the network provider is enabled and coarse otherwise. This
        // call reads the lm assigned just above.
        if (CheckNetLocEnable()) {
            mCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        } else {
            mCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
        }
        mCriteria.setPowerRequirement(Criteria.POWER_HIGH);
        mCriteria.setAltitudeRequired(false);
        mCriteria.setBearingRequired(false);
        mCriteria.setSpeedRequired(false);
        mCriteria.setCostAllowed(true);
        mCriteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        mCriteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);

        // minTime of 7000 ms with minDistance 0 allows an update about every 7 seconds even when
        // the device is not moving. A null looper delivers callbacks on the calling thread's
        // looper.
        lm.requestLocationUpdates(7000, 0, mCriteria, locationListener, null);
    }


    public static Boolean CheckGpsEnable() {
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static Boolean CheckNetLocEnable() {
        return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }


    /**
     * Returns the last known fix with the smallest accuracy radius among enabled providers, or
     * null if none has one. For example, a GPS fix at 12 m beats a network fix at 40 m.
     */
    @SuppressLint("MissingPermission")
    public static Location getLastKnownLocation() {
        List<String> providers = lm.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = lm.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }

}
