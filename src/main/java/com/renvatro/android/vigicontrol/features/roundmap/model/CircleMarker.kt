/*
 * Pairs a map Circle with its Marker so both travel together.
 */
package com.renvatro.android.vigicontrol.features.roundmap.model

import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.Marker

class CircleMarker(var circle: Circle, var marker: Marker){
}
