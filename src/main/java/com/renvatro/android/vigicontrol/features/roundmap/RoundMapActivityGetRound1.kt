/*
 * Exposes RoundMapActivity's mMap as a mutable property reference bound to one activity. get reads
 * the field, and set casts the value to GoogleMap before writing it, so any other type fails with
 * a cast exception.
 */
package com.renvatro.android.vigicontrol.features.roundmap

import com.google.android.gms.maps.GoogleMap
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class RoundMapActivityGetRound1(activity: RoundMapActivity) :
    MutablePropertyReference0Impl(activity, RoundMapActivity::class.java, "mMap", "getMMap()Lcom/google/android/gms/maps/GoogleMap;", 0) {
    override fun get() = (receiver as RoundMapActivity).mMap
    override fun set(value: Any?) {
        (receiver as RoundMapActivity).mMap = value as GoogleMap
    }
}
