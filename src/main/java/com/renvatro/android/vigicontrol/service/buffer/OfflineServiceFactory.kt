/*
 * Maps an event type to the OfflineService that sends it. EVENT and TRACKING each get one
 * instance, created on first request and reused. Any other type gets a new EmptyServiceImp on
 * every call.
 */
package com.renvatro.android.vigicontrol.service.buffer

import com.renvatro.android.vigicontrol.model.buffer.EventType
import com.renvatro.android.vigicontrol.service.buffer.imp.EmptyServiceImp
import com.renvatro.android.vigicontrol.service.buffer.imp.EventOfflineServiceImp
import com.renvatro.android.vigicontrol.service.buffer.imp.TrackingOfflineServiceImp

class OfflineServiceFactory
{
    companion object
    {
        // Public and mutable, so code that assigns it changes the service every later EVENT send
        // uses.
        var eventOfflineServiceImp: EventOfflineServiceImp? = null

        var trackingOfflineServiceImp: TrackingOfflineServiceImp? = null

        fun getEventService(type: EventType): OfflineService
        {
            return when (type)
            {
                EventType.EVENT -> getEventServiceImp()
                EventType.TRACKING -> getTrackingServiceImp()
                else -> EmptyServiceImp()
            }
        }

        private fun getEventServiceImp(): EventOfflineServiceImp
        {
            // Created only when absent. A value set from outside is kept.
            if (eventOfflineServiceImp == null)
            {
                eventOfflineServiceImp = EventOfflineServiceImp()
            }

            return eventOfflineServiceImp!!
        }

        private fun getTrackingServiceImp(): TrackingOfflineServiceImp
        {
            if (trackingOfflineServiceImp == null)
            {
                trackingOfflineServiceImp = TrackingOfflineServiceImp()
            }

            return trackingOfflineServiceImp!!
        }
    }
}
