/*
 * Keeps one shared listener that answers location requests. A start call queues a delegate, then
 * replays a fix under five seconds old, listens to the GPS and network providers, or answers at
 * once with a stored or default point when both are off. The first fix of 50 m or better is saved,
 * sent to every queued delegate, and stops updates. If none arrives in ten seconds, a timer posts
 * the default point on the main thread. Each notification cancels the timer and empties the
 * delegate list, so a delegate is called once per start call.
 */
package com.renvatro.android.vigicontrol.helper.locationold;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CustomLocationManager implements LocationListener {

    /**
     * Fallback point: Y is always passed as latitude and X as longitude, with accuracy 0 and
     * source "OFF".
     */
    public static double DEFAULT_X_COORD;
    public static double DEFAULT_Y_COORD;

    private static final String TAG = "@-CustLocMgr";

    /**
     * Age in milliseconds up to which a cached fix is replayed; it is measured from the fix's own
     * timestamp, not from when it was received.
     */
    private static final int LOCATION_EXPIRATION_TIME = 5 * 1000;
    private static CustomLocationManager shareInstance;

    private Location lastReadLocation;
    /**
     * Delegates waiting for the current request; cleared after each notification.
     */
    private List<LocationManagerDelegate> delegate = new ArrayList<>();
    /**
     * Single slot overwritten by each start call, so delegates queued together all see the last
     * caller's value through getData.
     */
    private Object data;

    private int readCnt = 0;
    private double latitudAcc = 0.0;
    private double longitudeAcc = 0.0;

    /**
     * Constructing the instance already requests provider updates, so the first getLocationManager
     * call starts listening.
     */
    public CustomLocationManager() {
        startLocationListeners();
    }

    public static Location createLocation(double latitude, double longitude) {
        Location newLocation = new Location("gps");
        newLocation.setLatitude(latitude);
        newLocation.setLongitude(longitude);
        return newLocation;
    }

    public static void setup() {
        getLocationManager();
    }

    public static CustomLocationManager getLocationManager() {
        if (shareInstance == null) {
            shareInstance = new CustomLocationManager();
        }

        return shareInstance;
    }

    /**
     * The delegate is added before retrieving because the timer is scheduled only when the list
     * holds exactly one delegate, and a cached fix is delivered to the list immediately.
     */
    public static void startRetrievingCurrentLocationWithDelegate(LocationManagerDelegate theDelegate, Object data) {
        CustomLocationManager locationManager = getLocationManager();
        locationManager.delegate.add(theDelegate);
        locationManager.data = data;
        locationManager.retrieveCurrentLocation(true);
    }

    Timer timer;

    private void retrieveCurrentLocation(boolean sendMessageIfGPSIsDisabled) {
        // Example: a fix taken 3000 ms ago is replayed; one taken 6000 ms ago falls through to a
        // new request.
        if (lastReadLocation != null && (new Date().getTime() - lastReadLocation.getTime() <= LOCATION_EXPIRATION_TIME)) {
            Log.i(TAG, "SMLocationManager - retrieveCurrentLocation: we already have a valid coordinate.");

            notifyToDelegate(lastReadLocation.getLatitude(),
                    lastReadLocation.getLongitude(), lastReadLocation.getAccuracy(),
                    codePositionSource(lastReadLocation.getProvider()));

        } else {
            // True when either provider is enabled, not only GPS.
            if (isGPSEnabled()) {
                Log.i(TAG, "SMLocationManager - retrieveCurrentLocation: start listening to a new location.");
                startLocationListeners();

                // Only the first pending delegate starts a timer; later callers share the running
                // listeners and timer and are notified together.
                if (delegate.size() == 1) {
                    // Fall back to the default coordinates if no fix arrives within 10 seconds
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The TimerTask runs on the Timer's own thread; posting to the main
                            // looper makes removing updates and notifying delegates happen on the
                            // main thread.
                            Handler mainHandler = new Handler(RenvaTroApplication.getAppContext().getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    LocationManager locationManager = (LocationManager) RenvaTroApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
                                    locationManager.removeUpdates(CustomLocationManager.this);
                                    notifyToDelegate(DEFAULT_Y_COORD,
                                            DEFAULT_X_COORD,
                                            0f,
                                            "OFF");
                                }
                            };
                            mainHandler.post(myRunnable);
                        }
                    }, 10000);
                }
            } else {
                // With both providers off, a stored fix of any age is returned, but tagged "OFF"
                // rather than with its provider.
                if (lastReadLocation != null) {
                    Log.i(TAG, "SMLocationManager - retrieveCurrentLocation: return default location.");
                    Coordinate2D coord = getLastReadLocation(sendMessageIfGPSIsDisabled);

                    notifyToDelegate(coord.latitude,
                            coord.longitude,
                            coord.accuracy,
                            "OFF");

                } else {
                    notifyToDelegate(DEFAULT_Y_COORD,
                            DEFAULT_X_COORD,
                            0f,
                            "OFF");
                }
            }
        }
    }

    /**
     * Maps provider names to short tags: gps gives "GPS", network gives "NET", and null or any
     * other provider gives an empty string.
     */
    public String codePositionSource(String source) {
        if (source == null) {
            return "";
        }
        if (source.equals(LocationManager.GPS_PROVIDER)) {
            return "GPS";
        } else if (source.equals(LocationManager.NETWORK_PROVIDER)) {
            return "NET";
        } else {
            return "";
        }
    }

    private boolean isGPSEnabled() {
        LocationManager locationManager = (LocationManager) RenvaTroApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void startLocationListeners() {
        LocationManager locationManager = (LocationManager) RenvaTroApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);

        // Each enabled provider is registered only when fine location permission is granted; zero
        // time and distance means every fix is delivered. Without permission nothing is requested,
        // and the request can end only through the fallback timer.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                && ContextCompat.checkSelfPermission(RenvaTroApplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, this);
        }

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && ContextCompat.checkSelfPermission(RenvaTroApplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, this);
        }
    }

    /**
     * Cancels the fallback first so it cannot fire after a real answer, then calls every queued
     * delegate with longitude before latitude, as the interface orders them, and empties the list.
     */
    private void notifyToDelegate(double theLatitude, double theLongitude, float theAccuracy, String source) {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;

        Log.d(TAG, "Delegates: " + String.valueOf(delegate.size()));
        for (LocationManagerDelegate dlg : delegate) {
            dlg.locationManagerFinshedWithCoords(this, theLongitude, theLatitude, theAccuracy, source);
        }

        delegate.clear();
    }

    /**
     * Returns a copy of the last accepted fix, or the default point with accuracy 0 when none has
     * been accepted yet.
     */
    public Coordinate2D getLastReadLocation(boolean sendMessageIfGPSIsDisabled) {
        if (lastReadLocation != null) {
            return new Coordinate2D(lastReadLocation.getLatitude(), lastReadLocation.getLongitude(), lastReadLocation.getAccuracy());
        } else {
            return new Coordinate2D(DEFAULT_Y_COORD, DEFAULT_X_COORD, 0f);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i(TAG, "SMLocationManager - onLocationChanged: provider: " + location.getProvider() + " - latitude: " + location.getLatitude() + " - longitude: " + location.getLongitude() + " - Acc: " + location.getAccuracy());

        // Discard fixes less accurate than 50 meters
        if (location.getAccuracy() > 50) {
            // A rejected fix leaves listening and the timer running, so a later, better fix or the
            // fallback still answers.
            String msg = "Location Skip: Low accuracy " + location.getAccuracy() + "m";
            LogRepository.addLog(msg);
            Log.i(TAG, msg);
            return;
        }
        lastReadLocation = location;

        if(lastReadLocation.getLatitude() == 0){
            Log.i(TAG,  "hola soy 0");
        }
        // Saved before notifying, so the stored last location is current when delegates run.
        SharedPreferencesRepository.setLastLocation(lastReadLocation);
        notifyToDelegate(lastReadLocation.getLatitude(), lastReadLocation.getLongitude(), lastReadLocation.getAccuracy(),
                codePositionSource(lastReadLocation.getProvider()));

        LocationManager locationManager = (LocationManager) RenvaTroApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        // Updates stop after one accepted fix; the next start call registers the listeners again.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {
        Log.i(TAG, "SMLocationManager - GPS enabled");
    }

    @Override
    public void onProviderDisabled(String s) {
        Log.i(TAG, "SMLocationManager - GPS disabled");
    }

    /**
     * Returns the object from the latest start call; delegates reach it through the manager
     * argument.
     */
    public Object getData() {
        return data;
    }
}
