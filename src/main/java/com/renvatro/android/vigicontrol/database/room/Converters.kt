/*
 * Maps EventType to and from its enum name so Room can store it as text.
 */
package com.renvatro.android.vigicontrol.database.room

import androidx.room.TypeConverter
import com.renvatro.android.vigicontrol.model.buffer.EventType

class Converters {

    @TypeConverter
    fun eventTypeToString(eventType: EventType): String{
        return eventType.name
    }

    @TypeConverter
    fun eventTypeToEnum(eventType: String): EventType {
        // Throws IllegalArgumentException for a stored name that matches no constant.
        return EventType.valueOf(eventType)
    }
}
