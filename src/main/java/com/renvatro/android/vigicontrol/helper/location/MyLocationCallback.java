package com.renvatro.android.vigicontrol.helper.location;

import android.location.Location;

/*
 *  Interface is used to connect the with the activity and send the results of the
 *  permissions requests and the results of the GPS settings
 */
public interface MyLocationCallback {

    /**
     * Called with null when an update carries no result.
     */
    void onLocationResult(Location location);

    void onLocationError();

    /**
     * Called after updates were already stopped by the timeout.
     */
    void onLocationTimeout();
}
