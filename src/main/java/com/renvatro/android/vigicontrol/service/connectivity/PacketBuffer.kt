/*
 * Lets a packet add itself to an offline buffer once every send retry fails.
 */
package com.renvatro.android.vigicontrol.service.connectivity

import com.renvatro.android.vigicontrol.model.buffer.BufferEvent

interface PacketBuffer {
    fun getDataBuffer(): String?
    fun addEventToBuffer()
    fun getBufferEvent(): BufferEvent
}
