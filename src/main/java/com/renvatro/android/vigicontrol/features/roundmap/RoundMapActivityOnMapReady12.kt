/*
 * Camera-idle listener that acts once: on the first idle event, it removes the idle listener from
 * the map it was given.
 */
package com.renvatro.android.vigicontrol.features.roundmap

import com.google.android.gms.maps.GoogleMap

internal class RoundMapActivityOnMapReady12(private val map: GoogleMap) : GoogleMap.OnCameraIdleListener {
    override fun onCameraIdle() {
        map.setOnCameraIdleListener(null)
    }
}
