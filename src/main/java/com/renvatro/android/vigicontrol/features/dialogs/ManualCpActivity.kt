/*
 * Screen for picking a checkpoint by hand and reporting an arrival at it with the device's
 * position. Each location request's result comes back in locationManagerFinshedWithCoords. There
 * it either installs a checkpoint list fragment, on first load or after show-all, or sends an
 * event once a checkpoint has been chosen. A missing fix falls back to the application's last
 * location when that location is at most a minute old; otherwise the list switches to showing all
 * checkpoints. Events go through a SendPacketService queue created in onCreate, and the listener
 * finishes the activity when the send succeeds or fails.
 */
package com.renvatro.android.vigicontrol.features.dialogs

import android.content.Context
import android.content.pm.ActivityInfo
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.renvatro.android.vigicontrol.R
import com.renvatro.android.vigicontrol.application.RenvaTroApplication
import com.renvatro.android.vigicontrol.features.dialogs.ui.manualcp.ManualCPFragment
import com.renvatro.android.vigicontrol.helper.locationold.CustomLocationManager
import com.renvatro.android.vigicontrol.helper.locationold.LocationManagerDelegate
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

import java.util.Date

class ManualCpActivity : AppCompatActivity(), ManualCPFragment.OnListFragmentInteractionListener,
    LocationManagerDelegate {

    private lateinit var context: Context
    private var packet: EventPacket? = null
    /**
     * Id of the send queue created in onCreate; sendEvent posts every packet to this queue.
     */
    private var roundQueueId: Long = 0
    private var fragment: ManualCPFragment? = null
    /**
     * Time the last location request started, used only to log how long the fix took.
     */
    private var timeInit: Long = 0
    private var isShowAll: Boolean = false
    /**
     * Set when a list item is tapped; while it is non-null, the next location result sends an
     * event instead of reloading the list.
     */
    private var selectedCheckpoint: Checkpoint? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        context = this
        // Without this extra, roundType stays empty, and sendEvent then does not replace
        // lastArrival.
        if (intent.hasExtra("com.renvatro.android.cleanapp.round_type")) {
            roundType = intent.getStringExtra("com.renvatro.android.cleanapp.round_type").toString()
        }

        // Portrait is locked only below API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setContentView(R.layout.manual_cp_activity)

        // A fix is requested on every creation, including after recreation.
        getLocation()

        // Show-all does nothing until a fragment exists. It removes the current list, sets
        // initState so the next location result can install a list again, and requests a fresh
        // fix.
        findViewById<MaterialButton>(R.id.iv_all).setOnClickListener {
            if (fragment != null) {
                initState = true
                isShowAll = true
                val loadingView =
                    findViewById<RelativeLayout>(R.id.loadingCheckpoints)
                loadingView.visibility = View.VISIBLE
                supportFragmentManager.beginTransaction().remove(fragment!!).commitNow()
                fragment = ManualCPFragment.newInstance(0, true)
                getLocation()
            }
        }

        // The JSON POST sender targets the events endpoint with a timestamp parameter built once,
        // at creation.
        roundQueueId = SendPacketService.getInstance()
            .createQueue(JsonPostPacketSender(AppParams.REST_EVENTS + Utils.getTimeStampParam(false)))
    }

    /**
     * Success and failure both end the screen, each with its own toast; progress updates are
     * ignored.
     */
    private val sendPacketServiceListener = object : SendPacketServiceListener {

        override fun onSendComplete(packetId: String, queueId: Long, response: String) {
            finish()
            Toast.makeText(
                context,
                getText(R.string.round_notification_sent),
                Toast.LENGTH_LONG
            ).show()
        }

        override fun onSendFailed(packetId: String, queueId: Long) {
            Toast.makeText(
                context,
                getText(R.string.round_notification_error),
                Toast.LENGTH_LONG
            ).show()
            finish()
        }

        override fun onSendProgress(progress: Int) {

        }

    }

    private var roundType: String = ""

    /**
     * True until a list fragment has been installed, so only the first location result after
     * creation or after show-all replaces the container.
     */
    private var initState = true
    override fun locationManagerFinshedWithCoords(
        manager: CustomLocationManager,
        coordX: Double?,
        coordY: Double?,
        accuracy: Float,
        src: String
    ) {
        Log.i(
            TAG,
            "locationManagerFinshedWithCoords demoro " + (Date().time - timeInit) + " ms"
        )

        var location =   Location(src)
        var showAll: Boolean = isShowAll
        // A source of OFF, or either coordinate exactly 0.0, counts as no fix. The toasts are
        // skipped while already in show-all mode.
        if (src.contentEquals("OFF") || (coordX == 0.0 || coordY == 0.0)) {
                if (isValidLastLocation(RenvaTroApplication.getAppContext().lastLocation)) {
                    if (!isShowAll) Toast.makeText(
                        this,
                        getString(R.string.cp_lastlocation),
                        Toast.LENGTH_LONG
                    ).show()
                    location = RenvaTroApplication.getAppContext().lastLocation

                }else{
                    // With no usable position, all checkpoints are listed, since none can be
                    // filtered by distance.
                    showAll = true
                    if (!isShowAll) Toast.makeText(
                        this,
                        getString(R.string.cp_no_gps),
                        Toast.LENGTH_LONG
                    ).show()

                }
            fragment = ManualCPFragment.newInstance(0, showAll)
        }else{
            fragment = ManualCPFragment.newInstance(0, isShowAll)
            // coordY is the latitude and coordX the longitude.
            location.latitude = coordY!!
            location.longitude = coordX!!
            location.accuracy = accuracy
        }

        fragment?.lastLocation = location

        // A chosen checkpoint with a non-blank key and a non-null user turns this result into a
        // send. The event is sent whether or not the distance check passes; failing it adds a
        // warning toast and hides the loader.
        if(selectedCheckpoint != null && selectedCheckpoint!!.chpIdKey.isNotBlank() && RenvaTroApplication.getAppContext().user_2 != null) {
           // A checkpoint without a location gives a distance of 0f.
           if(isDistanceOk(selectedCheckpoint!!.location?.let { location.distanceTo(it) } ?: 0f, accuracy)) {
               sendEvent(location.longitude, location.latitude, location.accuracy, src)
           }else{
               sendEvent(location.longitude, location.latitude, location.accuracy, src)
               Toast.makeText(this, R.string.distance_exceded, Toast.LENGTH_LONG).show()
               val loadingView =
                   findViewById<RelativeLayout>(R.id.loadingCheckpoints)
               loadingView.visibility = View.GONE
           }
        }
        else if (initState && fragment != null && !this.isFinishing && !this.isDestroyed
        ) {
            // Resetting isShowAll here means later results, such as a send or a fresh fix, build
            // the filtered list again.
            initState = false
            isShowAll = false
            val loadingView =
                findViewById<RelativeLayout>(R.id.loadingCheckpoints)
            loadingView.visibility = View.GONE
            supportFragmentManager.beginTransaction().replace(R.id.container, fragment!!).commitNow()
        }
    }

    private fun isDistanceOk(distance: Float, accuracy: Float) : Boolean{
        // Example: with accuracy 20 and tolerance 30, a distance of 45 passes and 55 fails. A
        // tolerance of 0 accepts any distance.
        return distance < accuracy + selectedCheckpoint!!.chpITolerancia.toInt() || selectedCheckpoint!!.chpITolerancia.toInt() == 0
    }

    private fun isValidLastLocation(lastLocation: Location?): Boolean {
        if (lastLocation == null) return false
        // The last location must be at most 60000 ms old, taking both times as epoch milliseconds.
        return Date().time - lastLocation.time <= 60000
    }

    private fun sendEvent(coordX: Double, coordY: Double, accuracy: Float, src: String) {
        // For arrival rounds, lastArrival is replaced with a marker holding only the checkpoint
        // reference. Other round types reuse whatever marker lastArrival already holds.
        if (roundType == Constants.ROUND_ARRIVAL) {
            RenvaTroApplication.getAppContext()!!
                .lastArrival = ArrivalMarker(
                "",
                "",
                "",
                selectedCheckpoint!!.chpCReference
            )
        }
        val unit = RenvaTroApplication.getAppContext()!!.lastArrival
        // The event type is always ROUND_ARRIVAL. Latitude is passed before longitude, because
        // sendEvent receives longitude as coordX.
        packet = EventPacket(
            sendPacketServiceListener, Date().time,
            Constants.ROUND_ARRIVAL,
            RenvaTroApplication.getAppContext()!!.packetid,
            0,
            RenvaTroApplication.getAppContext()!!.arrivalAlarmCode,
            RenvaTroApplication.getAppContext()!!.accountId,
            RenvaTroApplication.getAppContext()!!.deviceId_2,
            coordY.toString(),
            coordX.toString(),
            accuracy.toString(),
            src,
            "4",
            "",
            unit.qr,
            unit.beacon,
            "",
            RenvaTroApplication.getAppContext()!!.user_2.numericId, "",
            unit.cpoint,
            unit.nfc,
            ToolBox.getBatteryLevel(context), ""
        )
        // The result comes back through sendPacketServiceListener, which closes the screen.
        SendPacketService.getInstance().sendPacket(packet!!, roundQueueId)
    }

    /**
     * Lets the list fragment show or hide the shared loading overlay.
     */
    override fun onProgressShow(show: Boolean) {
        val loadingView = findViewById<RelativeLayout>(R.id.loadingCheckpoints)
        loadingView.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * A tap vibrates for 500 ms, shows the loader and requests a new fix, so the send uses a
     * current position.
     */
    override fun onListFragmentInteraction(item: Checkpoint?) {
        (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(500)
        val loadingView =
            findViewById<RelativeLayout>(R.id.loadingCheckpoints)
        loadingView.visibility = View.VISIBLE
        selectedCheckpoint = item
        getLocation()
    }

    /**
     * The result arrives through the LocationManagerDelegate callback on this activity.
     */
    fun getLocation() {
        timeInit = Date().time
        CustomLocationManager.startRetrievingCurrentLocationWithDelegate(
            this@ManualCpActivity,
            null
        )
    }

    companion object {
        val TAG = "ManualCpActivity"
    }
}
