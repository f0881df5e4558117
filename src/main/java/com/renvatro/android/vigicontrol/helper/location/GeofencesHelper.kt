/*
 * Turns stored round checkpoints into Play services geofences and turns their transitions into
 * arrival and departure event packets. createGeofencesFromRoute reads rows from the shared table,
 * builds a circular fence for each unexpired row, and registers them all through one broadcast
 * PendingIntent, then reports the outcome on EventBus. The nested receiver gets each transition,
 * loads the row for every triggering fence, posts its checkpoint JSON and queues an event packet.
 * When a send succeeds, the fence is removed and its row marked isDone. The table's _id, used as
 * the geofence request id, links the fence, the row and the removal.
 */
package com.renvatro.android.vigicontrol.helper.location

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import com.renvatro.android.vigicontrol.R
import com.renvatro.android.vigicontrol.application.RenvaTroApplication
import com.renvatro.android.vigicontrol.database.DataHelper
import com.renvatro.android.vigicontrol.features.roundmap.RoundMapActivity
import com.renvatro.android.vigicontrol.features.roundmap.event.GeofenceEvent
import com.renvatro.android.vigicontrol.helper.notifications.NotificationHelper
import com.renvatro.android.vigicontrol.model.ArrivalMarker
import com.renvatro.android.vigicontrol.model.Checkpoint
import com.renvatro.android.vigicontrol.service.connectivity.SendPacketServiceListener
import com.renvatro.android.vigicontrol.service.connectivity.impl.EventPacket
import com.renvatro.android.vigicontrol.service.connectivity.impl.JsonPostPacketSender
import com.renvatro.android.vigicontrol.service.connectivity.impl.SendPacketService
import com.renvatro.android.vigicontrol.utils.AppParams
import com.renvatro.android.vigicontrol.utils.Constants
import com.renvatro.android.vigicontrol.utils.ToolBox
import com.renvatro.android.vigicontrol.utils.Utils

import org.greenrobot.eventbus.EventBus

import java.util.Date

class GeofencesHelper {

    private var TAG = "GeofencesHelper"

    /**
     * Rebuilt on every createGeofencesFromRoute call and read by getGeofencingRequest, so the
     * request must be built only after the list is filled.
     */
    private var geofenceList: ArrayList<Geofence> = arrayListOf()
    private var geofencingClient: GeofencingClient? = null

    /**
     * The client comes from the application context, so each helper instance works without an
     * Activity; onSendComplete relies on this by creating a fresh helper.
     */
    init {
        val context = RenvaTroApplication.getAppContext()
        geofencingClient = LocationServices.getGeofencingClient(context)
    }

    companion object {
        /**
         * Mutable and shared by the helper and the receiver, so changing it redirects every read,
         * update and lookup in this file.
         */
        var tableName: String = "round"
    }

    fun createGeofencesFromRoute() {
        val dataHelper = DataHelper()
        // Clearing first keeps a repeated call from registering fences left over from the previous
        // call a second time.
        geofenceList.clear()
        val currentTS = Date().time
        val cursor = dataHelper.selectAllBy(tableName, arrayOf(
                "_id",
                "transition",
                "expiration",
                "json"
            ),
            "DESC",
            "chp_nTipo",
            "2"
        )
        if (cursor.moveToFirst()) {
            do {
                val transition = cursor.getInt(cursor.getColumnIndex("transition"))
                // The column holds an absolute time in milliseconds and becomes the remaining
                // duration, e.g. stored 1,000,000 with now 400,000 gives 600,000 ms.
                val expiration = cursor.getLong(cursor.getColumnIndex("expiration")) - currentTS
                val checkpoint = Gson().fromJson(cursor.getString(cursor.getColumnIndex("json")), Checkpoint::class.java)
                // The row _id becomes the request id, which the receiver and removeGeofenceById
                // later use as the row key.
                val requestId = cursor.getLong(cursor.getColumnIndex("_id")).toString()
                // Rows already expired, or expiring exactly now (remaining 0 or less), get no
                // fence.
                if (expiration > 0) {
                    try {
                        geofenceList.add(getGeofenceFromCheckpoint(requestId, checkpoint, transition, expiration))
                    } catch (e: NumberFormatException) {
                        // A checkpoint whose coordinates are not numbers gets no fence.
                        e.printStackTrace()
                    }
                }
            } while (cursor.moveToNext())
        }
        // Both are closed before registration, so the asynchronous callbacks below touch no
        // database handle.
        cursor.close()
        dataHelper.close()
        // Si hay al menos 1 geofence para empezar a trabajar con ellos.
        if (geofenceList.size > 0
            && ContextCompat.checkSelfPermission(
                RenvaTroApplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED) {
            // Without fine location permission nothing is registered and no GeofenceEvent is
            // posted, so listeners get no result at all.
            geofencingClient?.let { client ->
                val task = client.addGeofences(getGeofencingRequest(), getGeofencePendingIntent())
                // Both outcomes report TYPE_ADD_FENCE with an empty payload; only the status tells
                // them apart.
                task?.let { _task ->
                    _task.addOnSuccessListener {
                        EventBus.getDefault().post(GeofenceEvent(GeofenceEvent.TYPE_ADD_FENCE, GeofenceEvent.STATUS_OK, ""))
                        Log.i(TAG, "Agregando fences con éxito")
                    }
                    _task.addOnFailureListener {
                        EventBus.getDefault().post(GeofenceEvent(GeofenceEvent.TYPE_ADD_FENCE, GeofenceEvent.STATUS_NOK, ""))
                        Log.i(TAG, "Ocurrió un error al agregar los fences: ${it.message}")
                    }
                }
            }
        }
    }

    /**
     * Matches fences by the shared PendingIntent, so every fence this helper registered is
     * dropped; table rows are left unchanged.
     */
    fun removeAllGeofences() {
        geofencingClient?.let {
            it.removeGeofences(getGeofencePendingIntent())
        }
    }

    /**
     * Removes just the one fence and marks its row isDone=1. The id must be the row _id string
     * used as the request id.
     */
    fun removeGeofenceById(id: String) {
        geofencingClient?.let {
            it.removeGeofences(arrayListOf(id))
        }
        val contentValues = ContentValues()
        val dataHelper = DataHelper()
        contentValues.put("isDone", 1)
        dataHelper.updateItemById(tableName, id, contentValues)
        dataHelper.close()
    }

    /**
     * Radius is the checkpoint tolerance plus 40 metres, e.g. a tolerance of 60 gives a 100 m
     * circle. The transition bitmask and the duration come straight from the row.
     */
    private fun getGeofenceFromCheckpoint(requestId: String, cp: Checkpoint, transition: Int, expiration: Long): Geofence {
        val thisFence = Geofence.Builder()
            .setRequestId(requestId)
            .setCircularRegion(
                cp.chpRLatitud.toDouble(),
                cp.chpRLongitud.toDouble(),
                cp.chpITolerancia.toFloat() + 40
            )
            .setExpirationDuration(expiration)
            .setTransitionTypes(transition)
            .build()
        return thisFence
    }

    private fun getGeofencingRequest(): GeofencingRequest {
        return GeofencingRequest.Builder().apply {
            // A device already inside a fence at registration gets an enter transition at once, so
            // it is reported as arrived immediately.
            setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            addGeofences(geofenceList)
        }.build()
    }

    /**
     * Same context, request code 0 and target every time, so all helper instances resolve to the
     * same system PendingIntent. This lets removeAllGeofences on a new instance match fences added
     * by another.
     */
    private val pendingIntent: PendingIntent by lazy {
        val intent = Intent(RenvaTroApplication.getAppContext(), GeofenceBroadcastReceiver::class.java)
        // FLAG_MUTABLE lets Play services add the geofence transition extras to the intent.
        PendingIntent.getBroadcast(RenvaTroApplication.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0))
    }

    private fun getGeofencePendingIntent(): PendingIntent {
        return pendingIntent
    }

    /**
     * Receives the transitions sent to the shared PendingIntent.
     */
    class GeofenceBroadcastReceiver: BroadcastReceiver() {

        private var TAG = "GeofenceReceiver"

        /**
         * Each receiver instance creates its own send queue when it is constructed. The timestamp
         * parameter in the URL is fixed at that moment.
         */
        var roundQueueId: Long = SendPacketService.getInstance().createQueue(
            JsonPostPacketSender(AppParams.REST_EVENTS + Utils.getTimeStampParam(false))
        )

        /**
         * Closed at the end of onReceive, so an instance handles a single broadcast.
         */
        private var dataHelper: DataHelper = DataHelper()

        override fun onReceive(context: Context?, intent: Intent?) {
            // Throws if the intent is null or holds no geofencing data.
            val geofencingEvent = GeofencingEvent.fromIntent(intent!!)!!
            if (geofencingEvent.hasError()) {
                Log.e(TAG, "GeofenceBroadcast: ${geofencingEvent.errorCode}")
                return
            }
            var roundType = ""
            var eventStatus = -1
            // Only enter and exit are handled; any other transition is logged and nothing is sent.
            when (geofencingEvent.geofenceTransition) {
                Geofence.GEOFENCE_TRANSITION_ENTER -> {
                    roundType = Constants.ROUND_ARRIVAL
                    eventStatus = GeofenceEvent.TYPE_ENTER
                }
                Geofence.GEOFENCE_TRANSITION_EXIT -> {
                    roundType = Constants.ROUND_DEPARTURE
                    eventStatus = GeofenceEvent.TYPE_EXIT
                }
                else -> {
                    Log.e(TAG, "Geofence transition no reconocida: ")
                    return
                }
            }
            // One broadcast can carry several fences, and each is looked up and sent on its own.
            val triggeringGeofences = geofencingEvent.triggeringGeofences
            triggeringGeofences?.forEach {
                val c = dataHelper.selectItem(tableName, "_id", it.requestId)
                // A fence whose row no longer exists is skipped without any event.
                if (c.moveToFirst()) {
                    val jsonCp = c.getString(c.getColumnIndex("json"))
                    // Declared nullable because Gson gives null for null or empty JSON, which
                    // skips the row.
                    val selectedCheckpoint: Checkpoint? = Gson().fromJson(jsonCp, Checkpoint::class.java)
                    selectedCheckpoint?.let { checkpoint ->
                        EventBus.getDefault().post(GeofenceEvent(eventStatus, GeofenceEvent.STATUS_OK, jsonCp))
                        // The UI is told of the transition before the send starts, whatever the
                        // send result.
                        sendEvent(checkpoint, roundType, it.requestId)
                    }
                }
                c.close()
            }
            dataHelper.close()
        }

        /**
         * Arrival records lastArrival and uses priority 4; any other type is treated as departure
         * with priority 5. If user_2 is null, nothing is sent and no notification appears.
         */
        fun sendEvent(selectedCheckpoint: Checkpoint, roundType: String, requestId: String) {
            var message: String? = null
            var errorMsg: String? = null
            var eventId: String? = null
            var priority: String? = null
            if (roundType == Constants.ROUND_ARRIVAL) {
                RenvaTroApplication.getAppContext().lastArrival = ArrivalMarker("", "", "", selectedCheckpoint.chpCReference)
                eventId = RenvaTroApplication.getAppContext().arrivalAlarmCode
                message = String.format(RenvaTroApplication.getAppContext().resources.getString(R.string.arrival_notification), selectedCheckpoint.zonCdescripcion)
                errorMsg = String.format(RenvaTroApplication.getAppContext().resources.getString(R.string.arrival_notification_error), selectedCheckpoint.zonCdescripcion)
                priority = "4"
            } else {
                eventId = RenvaTroApplication.getAppContext().departureAlarmCode
                message = String.format(RenvaTroApplication.getAppContext().resources.getString(R.string.departure_notification), selectedCheckpoint.zonCdescripcion)
                errorMsg = String.format(RenvaTroApplication.getAppContext().resources.getString(R.string.departure_notification_error), selectedCheckpoint.zonCdescripcion)
                priority = "5"
            }
            // Read from the application when the packet is built, not created here.
            val thisPacketId = RenvaTroApplication.getAppContext().packetid
            if (RenvaTroApplication.getAppContext().user_2 != null) {
                val sender = object : SendPacketServiceListener {
                    // The fence stays registered on failure, so the checkpoint can trigger and
                    // send again.
                    override fun onSendFailed(packetId: String, queueId: Long) {
                        EventBus.getDefault().post(GeofenceEvent(GeofenceEvent.TYPE_SEND_EVENT, GeofenceEvent.STATUS_NOK, Gson().toJson(selectedCheckpoint)))
                        Log.e(TAG, "Ocurrió un error al enviar el evento: $packetId/$queueId")
                        showEventNotification(errorMsg)
                    }

                    // Success removes the fence through a new helper, which also marks the row
                    // isDone.
                    override fun onSendComplete(packetId: String, queueId: Long, response: String) {
                        EventBus.getDefault().post(GeofenceEvent(GeofenceEvent.TYPE_SEND_EVENT, GeofenceEvent.STATUS_OK, Gson().toJson(selectedCheckpoint)))
                        GeofencesHelper().removeGeofenceById(requestId)
                        Log.e(TAG, "Se envió con éxito el evento: $response")
                        showEventNotification(message)
                    }

                    override fun onSendProgress(progress: Int) {}

                }
                // Carries the checkpoint's own coordinates rather than the device position, plus
                // the battery level at send time.
                val packet = EventPacket(
                    sender, // Listener que va a recibir los resultados
                    Date().time,
                    roundType, // Tipo de evento a generar
                    thisPacketId,
                    0,
                    eventId, // Id del evento, esto depende de si es una llegada o una salida
                    RenvaTroApplication.getAppContext().accountId,
                    RenvaTroApplication.getAppContext().deviceId_2, // Id del equipo
                    selectedCheckpoint.chpRLatitud,
                    selectedCheckpoint.chpRLongitud,
                    1.toString(),
                    "geofence", // Tipo de conversión
                    priority, // Prioridad, depende si es llegada o salida
                    "",
                    "",
                    "",
                    "",
                    RenvaTroApplication.getAppContext().user_2.numericId, // Id del usuario
                    "",
                    selectedCheckpoint.chpCReference,
                    "",
                    ToolBox.getBatteryLevel(RenvaTroApplication.getAppContext()),
                    ""
                )
                // Queued on this receiver's own queue; the listener above receives the result.
                SendPacketService.getInstance().sendPacket(packet, roundQueueId)
            }
        }

        /**
         * Shown for both success and error messages. Tapping it opens RoundMapActivity with its
         * parent back stack.
         */
        private fun showEventNotification(message: String?) {
            val notificationHelper = NotificationHelper(RenvaTroApplication.getAppContext())
            val notificationManager = RenvaTroApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val resultIntent = Intent(RenvaTroApplication.getAppContext(), RoundMapActivity::class.java)
            val resultPendingIntent: PendingIntent? = TaskStackBuilder.create(RenvaTroApplication.getAppContext()).run {
                this.addNextIntentWithParentStack(resultIntent)
                this.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
            }
            val notification = notificationHelper.getEventNotificationChannel(
                RenvaTroApplication.getAppContext().getString(R.string.app_name), message
            ).apply {
                setSmallIcon(R.drawable.icon_tracking_notification)
                setContentIntent(resultPendingIntent)
                // Also set as a full-screen intent, so on a locked device the map may open
                // directly instead of only showing the notification.
                setFullScreenIntent(resultPendingIntent, true)
                setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                setShowWhen(true)
                setContentText(message)
            }
            // A fixed id means each new event notification replaces the previous one rather than
            // stacking.
            notificationManager.notify(NotificationHelper.CHECKPOINT_NOTIF_ID, notification.build())
        }

    }

}
