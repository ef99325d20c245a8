/*
 * Returns the location the system last cached rather than asking for a fresh fix. The result is
 * stored in the public location field as well as returned.
 */
package net.seltetor.shahrdary.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class GPSTracker {

    public Location location;

    private Context mContext;

    public GPSTracker(Context context) {
        mContext = context;
    }

    // the device's last known location, from GPS or else the network
    @SuppressLint("MissingPermission")
    public Location getLocation() {
        // The annotation only silences lint. The location permission must already be granted, or
        // these calls throw SecurityException.
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // A provider with no cached fix returns null, so the network provider is tried next. If
        // both return null, the result is null.
        location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }
}
