/*
 * Serializable callback that is handed an Android Location when one is received.
 */
package net.seltetor.shahrdary.Interfaces;

import android.location.Location;

import java.io.Serializable;

public interface onLocationReceiveListener extends Serializable {
    void onLocationReceive(Location location);
}
