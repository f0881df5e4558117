/*
 * Callback that receives a finished location request, with longitude passed before latitude.
 */
package com.renvatro.android.vigicontrol.helper.locationold;

public interface LocationManagerDelegate {
    void locationManagerFinshedWithCoords(CustomLocationManager manager, Double longitude, Double latitude, float accuracy, String locationSource);
}
