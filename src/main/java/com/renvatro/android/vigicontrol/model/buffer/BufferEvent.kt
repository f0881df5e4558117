/*
 * Defines the Room row for a buffered event, with its kind, detail text, send state, serialized
 * payload and timestamp, plus helpers that pick the kind from a packet and swap alarm texts.
 */
package com.renvatro.android.vigicontrol.model.buffer

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.Gson
import com.renvatro.android.vigicontrol.service.connectivity.impl.EventPacket
import com.renvatro.android.vigicontrol.service.connectivity.impl.FilePacket
import com.renvatro.android.vigicontrol.service.connectivity.impl.TrackingPacket
import com.renvatro.android.vigicontrol.utils.Constants

@Entity(tableName = BufferEvent.TABLE_NAME)
data class BufferEvent(
    @PrimaryKey(autoGenerate = true)
    val id : Long,

    val eventType : EventType = EventType.NONE,

    val detail : String,

    var state : String = STATE_STANDBY,

    val payload : String,

    val timestamp : Long
){

    companion object {

        const val TABLE_NAME = "bufferevent"

        /**
         * States are stored as plain strings, and a new row starts in STANDBY.
         */
        const val STATE_STANDBY = "STANDBY"
        const val STATE_IN_PROGRESS = "IN_PROGRESS"
        const val STATE_SENDED = "SENDED"

        // Maps an online event description to its offline counterpart at the same index
        fun getBufferEventAlarm(alarm: String): String{

            for (eventPair in Constants.getEventsArray().withIndex()) {
                // Matching is by exact content, and the !! throws if any entry of the events array
                // is null.
                if (eventPair.value!!.contentEquals(alarm)) {
                   return Constants.getEventsOfflineArray()[eventPair.index]
                }
            }

            // With no match, the text is returned unchanged.
            return alarm
        }

        fun getEventType(type: Any): EventType {

            // The checks run in order, and any other object maps to NONE.
            return if (type is EventPacket) {
                EventType.EVENT
            } else if (type is TrackingPacket) {
                EventType.TRACKING
            } else if (type is FilePacket) {
                EventType.FILE
            } else {
                EventType.NONE
            }

        }
    }

    fun toJson(): String = Gson().toJson(this)
}
