/*
 * Sets up the base wrapper for high-accuracy updates that are delivered only after the device has
 * moved a minimum distance, checked every 10 s unless an interval is passed in. Each constructor
 * fills mLocationRequest before calling buildLocationSettingsRequest, which reads it.
 */
package com.renvatro.android.vigicontrol.helper.location;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationRequest;

public class LocationDistanceWrapper extends LocationWrapper {

    /**
     * 10 * 1000 ms, which is 10 s.
     */
    private static final long DEFAULT_INTERVAL = 10 * 1000;

    /**
     * Only this Activity form takes a timeout, in ms. It is set after delegation, and the base
     * default of -1 leaves the timeout off.
     */
    public LocationDistanceWrapper(Activity activity, MyLocationCallback locationCallback, float distance,
                                   long timeoutTime) {
        this(activity, locationCallback, distance);

        mTimeoutTime = timeoutTime;
    }

    public LocationDistanceWrapper(Activity activity, MyLocationCallback locationCallback, float distance) {
        super(activity, locationCallback);

        createLocationRequestDistance(distance);
        buildLocationSettingsRequest();
    }

    public LocationDistanceWrapper(Context context, MyLocationCallback locationCallback, float distance) {
        super(context, locationCallback);

        createLocationRequestDistance(distance);
        buildLocationSettingsRequest();
    }

    public LocationDistanceWrapper(Context context, MyLocationCallback locationCallback, float distance, long interval) {
        super(context, locationCallback);

        createLocationRequestDistance(distance, interval);
        buildLocationSettingsRequest();
    }

    private void createLocationRequestDistance(float distance) {
        createLocationRequestDistance(distance, DEFAULT_INTERVAL);
    }

    private void createLocationRequestDistance(float distance, long interval) {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(interval);
        // Setting the fastest interval equal to the interval keeps updates from arriving faster
        // than requested when other apps ask for more frequent ones.
        mLocationRequest.setFastestInterval(interval);
        // Fixes closer than this to the previous one are not delivered.
        mLocationRequest.setSmallestDisplacement(distance); // meters
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }
}
