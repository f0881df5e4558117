/*
 * Wraps an integer event type, matched against the companion constants 1 and 2.
 */
package com.renvatro.android.vigicontrol.model

class GenericEvent(
    var type: Int
){
    companion object {
        val TYPE_MAN_ALIVE = 1

        val TYPE_UPDATE_UI = 2
    }
}
