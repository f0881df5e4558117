/*
 * Sends buffered events from the Room database to their remote services, one at a time. Work runs
 * on a dedicated single thread. It reads the pending events and keeps the leading STANDBY or
 * IN_PROGRESS ones. For each of these it stores IN_PROGRESS, sends the payload through the service
 * OfflineServiceFactory picks for the event type, then stores SENDED or returns the event to
 * STANDBY and logs the failure.
 */
package com.renvatro.android.vigicontrol.service.buffer

import android.util.Log
import com.renvatro.android.vigicontrol.database.room.DBEvent
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository
import com.renvatro.android.vigicontrol.model.buffer.BufferEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import retrofit2.Response

class EventOfflineOrchestrator
{
    companion object
    {
        // One thread shared by every call, so the blocking sendForm requests from one pass run
        // strictly in sequence.
        val orchestratorContext: ExecutorCoroutineDispatcher = newSingleThreadContext("OrchestratorContext")

        val TAG : String = this.javaClass.simpleName

        suspend fun sendOfflineEvents(dbEvent: DBEvent)
        {
            withContext(Dispatchers.Default)
            {
                withContext(orchestratorContext)
                {
                    val pendingEventList = dbEvent.eventDao().getPendingsEvents()
                    var eventListStandbyAndInProgress: MutableList<BufferEvent> = arrayListOf()

                    // Only the leading run of events in STANDBY or IN_PROGRESS is processed
                    for (pendingEvent in pendingEventList)
                    {
                        if (pendingEvent.state == "STANDBY" || pendingEvent.state == "IN_PROGRESS")
                        {
                            eventListStandbyAndInProgress.add(pendingEvent)
                        }
                        else
                        {
                            // For example, states [STANDBY, IN_PROGRESS, SENDED, STANDBY] give two
                            // events to send; the last STANDBY waits until the event ahead of it
                            // is no longer pending.
                            break
                        }
                    }

                    for (eventSB_IP in eventListStandbyAndInProgress)
                    {
                        if (eventSB_IP.state == "STANDBY")
                        {
                            // Saved before the request so the stored state shows the send is under
                            // way. Events already IN_PROGRESS are sent again without this write.
                            eventSB_IP.state = "IN_PROGRESS"
                            dbEvent.eventDao().updateEvent(eventSB_IP)
                        }

                        val eventService = OfflineServiceFactory.getEventService(eventSB_IP.eventType)

                        var response : Response<ResponseBody>?

                        try
                        {
                            // Any exception, such as the IOException sendForm declares, counts as
                            // a failed send, so one bad event does not stop the rest of the list.
                            response = eventService.sendForm(eventSB_IP.payload)
                        }
                        catch (e : Exception)
                        {
                            Log.e(TAG, "Error: ${e.message}")
                            response = null
                        }

                        // Success needs a response, a 2xx status and the service's own check of
                        // the body text.
                        if (response != null && response.isSuccessful && eventService.isValidResponse(response.body()!!.string()))
                        {
                            eventSB_IP.state = "SENDED"
                            dbEvent.eventDao().updateEvent(eventSB_IP)
                        }
                        else
                        {
                            // Returning to STANDBY lets a later pass pick the event up and retry
                            // it.
                            eventSB_IP.state = "STANDBY"
                            dbEvent.eventDao().updateEvent(eventSB_IP)
                            LogRepository.addLog("Error $response al enviar evento ${eventSB_IP.toJson()}")
                        }
                    }
                }
            }
        }
    }
}
