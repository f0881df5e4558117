/*
 * Sets up the base wrapper for high-accuracy updates on a fixed period with no distance filter.
 * updateTime, in ms, is both the interval and the fastest interval, so updates come no faster than
 * that. The request is built before buildLocationSettingsRequest, which reads it.
 */
package com.renvatro.android.vigicontrol.helper.location;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationRequest;

public class LocationTimeWrapper extends LocationWrapper {

    /**
     * timeoutTime, in ms, is stored after delegation; only the Activity form offers it.
     */
    public LocationTimeWrapper(Activity activity, MyLocationCallback locationCallback, long updateTime,
                               long timeoutTime) {
        this(activity, locationCallback, updateTime);

        mTimeoutTime = timeoutTime;
    }

    public LocationTimeWrapper(Activity activity, MyLocationCallback locationCallback, long updateTime) {
        super(activity, locationCallback);

        createLocationRequestTime(updateTime);
        buildLocationSettingsRequest();
    }

    public LocationTimeWrapper(Context context, MyLocationCallback locationCallback, long updateTime) {
        super(context, locationCallback);

        createLocationRequestTime(updateTime);
        buildLocationSettingsRequest();
    }

    private void createLocationRequestTime(long updateInterval) {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(updateInterval);            // Geolocation update interval
        mLocationRequest.setFastestInterval(updateInterval);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }
}
