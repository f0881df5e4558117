/*
 * Wraps one fused location provider client, created from the context and shared by both methods,
 * to give a caller either the cached last location or a single fresh fix.
 */
package com.renvatro.android.vigicontrol.helper.location

import android.content.Context
import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener

class FuseHelper(val context: Context) {

    private var fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    /**
     * Runs asynchronously, and the listener is called only when the task succeeds.
     */
    fun getLastLocation(listener: OnSuccessListener<in Location>) {
        fusedLocationClient.lastLocation.addOnSuccessListener(listener)
    }

    // Requests updates and stops listening after the first result arrives
    fun requestLocationOneTime(listener: MyLocationCallback) {
        // Asks for a fix every 3 s (3*1000 ms), and the request expires after 30 s (30*1000 ms).
        fusedLocationClient.requestLocationUpdates(
            LocationRequest().setExpirationDuration(30*1000)
                .setInterval(3*1000),
            object: LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    super.onLocationResult(locationResult)
                    // Removing this callback before anything else means that even an empty result
                    // ends the request, so the listener is notified at most once.
                    fusedLocationClient.removeLocationUpdates(this)
                    // Only the presence of lastLocation decides whether the listener gets a
                    // location or an error.
                    if (locationResult != null && locationResult.lastLocation != null) {
                        listener.onLocationResult(locationResult.lastLocation)
                    } else {
                        listener.onLocationError()
                    }
                }
            },
            null
        )
    }

}
