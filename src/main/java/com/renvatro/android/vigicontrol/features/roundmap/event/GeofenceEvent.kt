package com.renvatro.android.vigicontrol.features.roundmap.event

/**
 * Clase que administra los eventos que pueden ocurrir al interactuar con alguno de los geofences
 */
class GeofenceEvent(var type: Int, var status: String, var obj: String){

    /**
     * Each type code is distinct, so one equality test identifies an event's type.
     */
    companion object {
        val TYPE_ADD_FENCE = 1000
        val TYPE_ENTER = 2000
        val TYPE_EXIT = 3000
        val TYPE_SEND_EVENT = 4000
        val STATUS_OK = "OK"
        val STATUS_NOK = "NOK"
    }
}
