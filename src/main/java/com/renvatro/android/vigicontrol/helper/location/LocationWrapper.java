/*
 * Drives the fused location provider using a LocationRequest built by a subclass. It checks device
 * location settings, requests updates, filters fixes by accuracy and reports them to a
 * MyLocationCallback. Subclass constructors must set mLocationRequest and then call
 * buildLocationSettingsRequest before startLocationUpdates runs. Control goes from
 * checkPermissionsAndStartLocationUpdates to startLocationUpdates, which builds a fresh
 * LocationCallback and checks settings. On success it reports the last known location, starts
 * updates and arms an optional timeout; on failure it either opens the system settings dialog or
 * reports an error, and only an Activity-built instance can request permission or resolve
 * settings.
 */
package com.renvatro.android.vigicontrol.helper.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;

/*
 *  Class is used to get location based on GPS and it controls the permissions and the results of the
 *  GPS settings and result.
 *  The using of this class should be:
 *
 *  1 - Create an instance
 *  2 - Enable callback from outside
 */

public abstract class LocationWrapper {
    private static final String TAG = "@-" + "LocationWrapper";

    /*
     *  Constants definition
     */
    public static final int REQUEST_LOCATION_PERMISSION = 34;

    /**
     * Request code for the result of the settings dialog. Nothing here restarts updates
     * afterwards, so the caller's onActivityResult has to call startLocationUpdates again.
     */
    public static final int REQUEST_CHECK_SETTINGS = 1;

    /**
     * -1 means no timeout. Any other value is the delay in ms, counted from the start of updates,
     * before onLocationTimeout fires.
     */
    protected long mTimeoutTime = -1;
    private Handler mHandlerTimeout;

    /**
     * Updates are removed before onLocationTimeout is called.
     */
    private Runnable mRunnableTimeout = new Runnable() {
        @Override
        public void run() {
            stopLocationUpdates();

            mMyLocationCallback.onLocationTimeout();
        }
    };

    /**
     * Exactly one of mActivity and mContext is set, depending on the constructor used. A non-null
     * mActivity selects the Activity path throughout.
     */
    private Activity mActivity;
    private Context mContext;
    private MyLocationCallback mMyLocationCallback;                     // Callback used to return the result of location update requests
    private FusedLocationProviderClient mFusedLocationClient;           // Provides access to the provider location
    private GoogleApiClient mGoogleApiClient;
    protected LocationRequest mLocationRequest;                         // Stores parameters for requests to the Fused Location Provider API
    private LocationSettingsRequest mLocationSettingsRequest;           // Stores the types of location requests.
    private LocationCallback mLocationCallback;                         // Callback for Location events
    private SettingsClient mSettingsClient;                             // Provides access to the device's location settings
    private Location mCurrentLocation;                                  // Represents a geographic location

    protected LocationWrapper(Activity activity, MyLocationCallback locationCallback) {
        mActivity = activity;
        mMyLocationCallback = locationCallback;

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        mSettingsClient = LocationServices.getSettingsClient(activity);
    }

    protected LocationWrapper(Context context, MyLocationCallback locationCallback) {
        mContext = context;
        mMyLocationCallback = locationCallback;

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        mSettingsClient = LocationServices.getSettingsClient(context);
    }

    private void createLocationCallback() {
        // A new callback is built on every start; any previous one is removed first.
        stopLocationUpdates();
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // Any delivery cancels the timeout, even one that the accuracy check below then
                // drops.
                if (mTimeoutTime != -1) { // check if there is a timeout
                    if (mHandlerTimeout != null) {
                        mHandlerTimeout.removeCallbacksAndMessages(null);
                    }
                }

                if (locationResult != null) {
                    // Accuracy is a radius in meters. A fix of 30 m passes, while one of 50 m or
                    // 80 m is dropped with no callback at all.
                    if (locationResult.getLastLocation().getAccuracy() < 50) {

                        // On the first accepted fix, this fills mCurrentLocation so the log below
                        // has a value; later log lines show the previous accepted fix.
                        if (mCurrentLocation == null) {
                            mCurrentLocation = locationResult.getLastLocation();

                        }

                        Log.d(TAG, "location is lat:" + mCurrentLocation.getLatitude() +
                                    " - long: " + mCurrentLocation.getLongitude() + " - accuracy: " + mCurrentLocation.getAccuracy() + "m");

                        mCurrentLocation = locationResult.getLastLocation();
                        // The accepted fix is persisted before the callback runs.
                        SharedPreferencesRepository.setLastLocation(mCurrentLocation);
                        mMyLocationCallback.onLocationResult(mCurrentLocation);

                    }
                } else {
                    // A null result clears the stored location and is passed on as null.
                    SharedPreferencesRepository.setLastLocation(null);
                    mMyLocationCallback.onLocationResult(null);
                }
            }
        };
    }

    /**
     * Reads mLocationRequest, so it has to run only after that request is built.
     */
    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }


    /**
     * Does not check permission itself. Requesting updates without the permission throws
     * SecurityException, so callers without a confirmed grant should go through
     * checkPermissionsAndStartLocationUpdates.
     */
    public void startLocationUpdates() {

        createLocationCallback();

        if (mActivity != null) {
            setActivityLocationSettings();
        } else {
            setServiceLocationSettings();
        }
    }

    /**
     * These listeners are not tied to any lifecycle and stay registered until the task completes.
     */
    private void setServiceLocationSettings() {

        mSettingsClient
                .checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        onSuccessLocationResult(locationSettingsResponse);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        onFailureLocationResult(e);
                    }
                });

    }

    private void setActivityLocationSettings() {
        // Activity-scoped listeners are removed when the Activity stops, so a result that arrives
        // after that is dropped.
        mSettingsClient
                .checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(mActivity, new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {

                        onSuccessLocationResult(locationSettingsResponse);
                    }
                })
                .addOnFailureListener(mActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        onFailureLocationResult(e);
                    }
                });
    }

    private void onSuccessLocationResult(LocationSettingsResponse locationSettingsResponse) {
        Log.d(TAG, "All location settings are satisfied." + " timeOut = " + mTimeoutTime);

        // The last known fix is reported once as a quick first answer. It may be stale, skips the
        // accuracy check and is not persisted, and a null value is ignored.
        mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    mMyLocationCallback.onLocationResult(location);
                }
            }
        });
        // Looper.myLooper() is the looper of the thread running this listener, the main thread for
        // these Tasks listeners, so fixes arrive there.
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());


        // The timeout is armed only once the settings check passes, so time spent in that check
        // does not count toward it.
        if (mTimeoutTime != -1) {
            mHandlerTimeout = new Handler();
            mHandlerTimeout.postDelayed(mRunnableTimeout, mTimeoutTime);
        }
    }

    private void onFailureLocationResult(Exception e) {
        // Assumes the failure is an ApiException; any other type throws ClassCastException.
        int statusCode = ((ApiException) e).getStatusCode();
        // Status codes other than these two fall through with no callback.
        switch (statusCode) {
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                Log.i(TAG, "Location settings are not satisfied. Attempting to upgrade location settings ");
                try {
                    // Show the dialog by calling startResolutionForResult() and check the result in onActivityResult().

                    ResolvableApiException rae = (ResolvableApiException) e;
                    // A Context-built instance cannot show the dialog, so it gets no callback on
                    // this path.
                    if (mActivity != null) {
                        rae.startResolutionForResult(mActivity, REQUEST_CHECK_SETTINGS);
                    }
                } catch (IntentSender.SendIntentException sie) {
                    Log.i(TAG, "PendingIntent unable to execute request.");
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                String errorMessage = "Location settings are inadequate, and cannot be fixed here. Fix in Settings.";
                Log.e(TAG, errorMessage);
                mMyLocationCallback.onLocationError();
                break;
        }
    }

    /**
     * In Activity mode, a missing permission triggers a request, and the caller must handle
     * REQUEST_LOCATION_PERMISSION and call this again. In Context mode it only logs and reports
     * nothing.
     */
    public void checkPermissionsAndStartLocationUpdates() {
        if (mActivity != null) {
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates();
            } else {
                requestLocationPermission();
            }
        } else if (mContext != null) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Start service location update");
                startLocationUpdates();
            } else {
                Log.d(TAG, "No location permissions");
            }
        }
    }

    /**
     * Can be called before any start, since both steps skip nulls. mLocationCallback stays set, so
     * a later call removes it again.
     */
    public void stopLocationUpdates() {
        if (mLocationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
        if (mHandlerTimeout != null) {
            mHandlerTimeout.removeCallbacks(mRunnableTimeout);
        }
    }

    /*
     * Methods to manage permission requests
     */
    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
    }
}
