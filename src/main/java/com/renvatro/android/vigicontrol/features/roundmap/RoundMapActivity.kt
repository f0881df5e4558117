/*
 * Shows a list of rounds and, once one is picked, a map of its checkpoints where a guard starts
 * and stops the round and registers arrivals and departures. Picking a round in RoundListFragment
 * swaps the list for the map, fetches the checkpoints over Retrofit (or falls back to a copy
 * cached in shared preferences) and draws numbered markers whose tag is their Checkpoint. Starting
 * a round persists the round and its checkpoints, writes an enter row and an exit row per
 * checkpoint into the local "round" table, schedules alarms and creates geofences; stopping clears
 * these again. The local table holds each checkpoint's progress: getMarkerType reads it to pick
 * panel actions, circles and icons, while EventBus geofence exits, QR and NFC results and sent
 * event packets dim markers or switch them to departure. Location updates drive the person marker,
 * the remaining-time label and the position sent in every packet.
 */
package com.renvatro.android.vigicontrol.features.roundmap

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.gms.location.Geofence
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.google.maps.android.ui.IconGenerator
import com.google.zxing.integration.android.IntentIntegrator
import com.leinardi.android.speeddial.SpeedDialActionItem
import com.leinardi.android.speeddial.SpeedDialView
import com.renvatro.android.vigicontrol.R
import com.renvatro.android.vigicontrol.application.RenvaTroApplication
import com.renvatro.android.vigicontrol.database.DataHelper
import com.renvatro.android.vigicontrol.features.alarm.AlarmsMapActivity
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity
import com.renvatro.android.vigicontrol.features.common.AlarmReceiver
import com.renvatro.android.vigicontrol.features.home.HomeActivity
import com.renvatro.android.vigicontrol.features.home.HomePresenter
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository
import com.renvatro.android.vigicontrol.features.dialogs.NfcDialog
import com.renvatro.android.vigicontrol.features.roundmap.event.GeofenceEvent
import com.renvatro.android.vigicontrol.features.roundmap.model.CircleMarker
import com.renvatro.android.vigicontrol.features.roundmap.model.Ronda
import com.renvatro.android.vigicontrol.features.roundreport.RoundReportActivity
import com.renvatro.android.vigicontrol.helper.location.GeofencesHelper
import com.renvatro.android.vigicontrol.helper.location.LocationTimeWrapper
import com.renvatro.android.vigicontrol.helper.location.MyLocationCallback
import com.renvatro.android.vigicontrol.model.ArrivalMarker
import com.renvatro.android.vigicontrol.model.CheckPointResponse
import com.renvatro.android.vigicontrol.model.Checkpoint
import com.renvatro.android.vigicontrol.model.GenericEvent
import com.renvatro.android.vigicontrol.model.MarkerType
import com.renvatro.android.vigicontrol.networking.retrofit.CheckpointService
import com.renvatro.android.vigicontrol.networking.retrofit.RetrofitClient
import com.renvatro.android.vigicontrol.service.connectivity.SendPacketServiceListener
import com.renvatro.android.vigicontrol.service.connectivity.impl.EventPacket
import com.renvatro.android.vigicontrol.service.connectivity.impl.JsonPostPacketSender
import com.renvatro.android.vigicontrol.service.connectivity.impl.SendPacketService
import com.renvatro.android.vigicontrol.service.impl.BeaconTrackingService
import com.renvatro.android.vigicontrol.service.impl.manalive.ManAliveWrapper
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesManager
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository
import com.renvatro.android.vigicontrol.utils.AppParams
import com.renvatro.android.vigicontrol.utils.Constants
import com.renvatro.android.vigicontrol.utils.Injection
import com.renvatro.android.vigicontrol.utils.ToolBox
import com.renvatro.android.vigicontrol.utils.Utils

import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.activity_round_map_legacy.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * One layout holds both the round list fragment and the map; toggleView flips which of the two is
 * visible, and the map only has data after a showMap call.
 */
class RoundMapActivity : RenvaTroActivity(),
    OnMapReadyCallback,
    RoundListFragment.OnListFragmentInteractionListener {

    /**
     * Assigned in onMapReady. getRound and onRestart check ::mMap.isInitialized first, but
     * addMarker, drawGeofence and the location callback use it directly, so they rely on the map
     * already being ready.
     */
    lateinit var mMap: GoogleMap
    private lateinit var checkpointService: CheckpointService
    /**
     * Latest fix from mLocationCallback, null until the first one arrives; sendEvent sends nothing
     * while it is null, and sendRound passes it on unchanged.
     */
    private var lastLocation: Location? = null
    private lateinit var mLocationWrapper : LocationTimeWrapper
    /**
     * Filled in onActivityResult from BeaconTrackingService after a QR scan and read by sendRound;
     * it stays "" when no beacon is known.
     */
    private var mCurrentBeacon = ""
    /**
     * Scanned QR content or NFC code, stored in onActivityResult just before sendRound reads it.
     */
    private var mCurrentResultRoundCode = ""
    /**
     * Set when a round is picked or restored by checkSaved; startButtonClick persists it,
     * insertRoute reads its start time, and onBackPressed uses it to tell whether a round is
     * loaded.
     */
    private var lastRonda: Ronda? = null
    /**
     * Last checkpoint set handed to setData, or restored by checkSaved; onMapReady redraws it and
     * startButtonClick persists it.
     */
    private var lastCheckPointResponse: CheckPointResponse? = null
    private var lastTimeSendRound: Long = 0
    private var lastId = "0"
    private lateinit var geofencesHelper: GeofencesHelper
    /**
     * Becomes true only in the map's loaded callback and is reset in onRestart; adjustBounds does
     * nothing while it is false.
     */
    private var isMapLoaded = false
    /**
     * Makes the first bounds fit jump with moveCamera before animating; it is set once and never
     * reset.
     */
    private var isFirstAnimation = true
    /**
     * Person marker for the device position, created on the first location fix and moved on later
     * fixes.
     */
    private var positionMarker: Marker? = null
    /**
     * Queue id returned by SendPacketService in onCreate; every round packet from sendEvent,
     * sendRound and the report screen goes into this queue.
     */
    private var roundQueueId: Long = 0
    private var selectedCP: Checkpoint? = null
    /**
     * Checkpoint markers only, each tagged with its Checkpoint. setData clears the list, but the
     * old markers are removed from the map in getRound.
     */
    private var markerList = ArrayList<Marker>()
    /**
     * Lets the first location fix after the map has loaded trigger one bounds fit; later fixes
     * only move the person marker.
     */
    private var isFirstPosition = true
    /**
     * Set from the FROM_SETTINGS extra and passed to RoundListFragment.newInstance.
     */
    private var isFromSettings = "false"
    /**
     * The same instance is handed to the recycler adapter, so toggleView clearing it and setData
     * filling it change the list on screen once notifyDataSetChanged runs.
     */
    private val checkpointList = ArrayList<Checkpoint>()

    /**
     * Each fix stores lastLocation, refreshes the remaining time and creates or moves the person
     * marker. The first fix that arrives after the map has loaded also fits the camera so that the
     * person is in view.
     */
    private val mLocationCallback = object : MyLocationCallback {
        override fun onLocationResult(location: Location?) {
            lastLocation = location
            updateTimeRemaining()
            if (positionMarker != null) {
                positionMarker!!.position = LatLng(location!!.latitude, location.longitude)
            } else {
                val markerOptions = MarkerOptions().title("")
                    .position(LatLng(location!!.latitude, location.longitude))
                    .icon(
                        BitmapDescriptorFactory.fromResource(R.drawable.marker_blue_person)
                    )

                positionMarker = mMap.addMarker(markerOptions)
            }

            // If the map loads after the first fix, the loaded callback's own adjustBounds
            // includes positionMarker instead, so the flag stays true until a fix arrives with the
            // map loaded.
            if (isMapLoaded && isFirstPosition) {
                adjustBounds()
                isFirstPosition = false
            }
        }

        override fun onLocationError() {
        }

        override fun onLocationTimeout() {
        }
    }

    /**
     * Shows or hides the circular spinner; getRound turns it on and both of its callbacks turn it
     * off.
     */
    private fun setProgressBar(show: Boolean) {
        progress_circular.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Routes the base activity's progress hook to the same spinner.
     */
    override fun onProgressShow(show: Boolean) {
        setProgressBar(show)
    }

    /**
     * Sets up the map and its listeners. If checkSaved restored a round before the map was ready,
     * it is drawn here from the stored checkpoints without a network call.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // Once tiles have loaded, the camera is fitted to the markers; adjustBounds waits for
        // isMapLoaded.
        mMap.setOnMapLoadedCallback {
            isMapLoaded = true
            adjustBounds()
        }

        mMap.setOnCameraIdleListener { }
        mMap.mapType = GoogleMap.MAP_TYPE_NORMAL
        mMap.setOnInfoWindowClickListener { marker ->
            showActions(marker.tag as Checkpoint)
        }

        // Returning false lets the map do its default click handling (info window and camera move)
        // after the action panel opens; returning true consumes clicks on untagged markers, such
        // as the person marker, so they do nothing.
        mMap.setOnMarkerClickListener { marker ->
            val tag = marker.tag
            if(tag != null){
                if(tag is Checkpoint){
                    showActions(tag)
                    return@setOnMarkerClickListener false
                }else{
                    return@setOnMarkerClickListener true
                }
            }else{
                return@setOnMarkerClickListener true
            }
        }

        mMap.uiSettings.isMapToolbarEnabled = false
        // Both values come from checkSaved, which restores them only when a round was stored as
        // started.
        if (lastRonda != null && lastRonda!!.routeId != null && lastCheckPointResponse != null) {
            showMap(lastRonda!!, lastCheckPointResponse!!)
        }
    }

    /**
     * The loaded flag is cleared and the loaded callback registered again, so the camera is
     * refitted once the map reloads after the activity comes back.
     */
    override fun onRestart() {
        isMapLoaded = false
        if (::mMap.isInitialized) {
            mMap.setOnMapLoadedCallback {
                isMapLoaded = true
                adjustBounds()
            }
        }
        super.onRestart()
    }

    /**
     * showMap only queues the network call, and its response runs after this method returns, so
     * setData then sees the new lastRonda for the route title.
     */
    override fun onListFragmentInteraction(item: Ronda) {
        showMap(item)
        lastRonda = item
    }

    /**
     * One generator shared by every getIconMarker call; it is created at the end of onCreate and
     * must exist before the first marker is added.
     */
    private lateinit var iconGen: IconGenerator

    /**
     * Path for a freshly picked round: switch to the map view and load its checkpoints from the
     * server.
     */
    private fun showMap(item: Ronda?) {
        toggleView()
        lastId = item!!.routeId
        getRound(item.routeId)
    }

    /**
     * Path for a restored round: the checkpoints are already known, so markers are placed and
     * geofence circles drawn without a request.
     */
    private fun showMap(routeId: Ronda, checkpoints: CheckPointResponse) {
        toggleView()
        lastId = routeId.routeId
        setData(checkpoints)
        drawCircles()
    }

    /**
     * Flips the list container, the header and the map between shown and hidden, and keeps the
     * screen on only while the map is visible. The checkpoint list is emptied on every flip, so
     * the next setData starts fresh.
     */
    private fun toggleView() {
        checkpointList.clear()
        contenedor.visibility = if (contenedor.visibility == View.GONE) View.VISIBLE else View.GONE
        header.visibility = if (header.visibility == View.GONE) View.VISIBLE else View.GONE
        llmap.visibility = if (llmap.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        if (llmap.visibility == View.GONE) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Checkpoint request in flight; it is replaced on each getRound.
     */
    private var callCp: Call<CheckPointResponse>? = null

    /**
     * Removes the previous round's markers and requests the checkpoints of routeId. A failure
     * falls back to the cached list that setData writes after every successful load.
     */
    private fun getRound(routeId: String) {
        if(::mMap.isInitialized){
            for (marker in markerList) {
                marker.remove()
            }
        }

        setProgressBar(true)
        // Filter written as raw JSON with the id unquoted, e.g. routeId 17 gives
        // [{"property":"routeId","value":17}].
        val params = "[{\"property\":\"routeId\",\"value\":$routeId}]"
        callCp = checkpointService.getManualCp(
            params,
            System.currentTimeMillis().toString()
        )
        callCp!!.enqueue(object : Callback<CheckPointResponse> {
            // Network failure: the spinner is hidden and an error shown, then the last cached
            // checkpoint list is loaded if there is one; when the cache parses to null the map
            // stays empty.
            override fun onFailure(call: Call<CheckPointResponse>, t: Throwable) {
                setProgressBar(false)
                toastError(getString(R.string.error_network))
                val stringData =
                    SharedPreferencesRepository.getString(SharedPreferencesManager.Key.CHECKPOINT_LIST)
                val cachedData = Gson().fromJson(
                    stringData,
                    CheckPointResponse::class.java
                )
                if (cachedData != null) {
                    toastError(getString(R.string.offline))
                    setData(cachedData)
                }
            }

            override fun onResponse(
                call: Call<CheckPointResponse>,
                response: Response<CheckPointResponse>
            ) {
                // Only a 200 response is used; every other code shows the server error and draws
                // nothing.
                if (response.code() == 200) {
                    setData(response.body())
                } else {
                    toastError(getString(R.string.error_server))
                }
                setProgressBar(false)
            }
        })
    }

    /**
     * Loads a checkpoint set into the list, the markers and the header, and caches it as JSON for
     * the offline fallback. A null response changes nothing.
     */
    private fun setData(response: CheckPointResponse?) {
        if (response != null) {
            markerList.clear()
            lastCheckPointResponse = response
            SharedPreferencesRepository.setString(
                Gson().toJson(lastCheckPointResponse),
                SharedPreferencesManager.Key.CHECKPOINT_LIST
            )
            val dataHelper = DataHelper()
            var duration = 0
            var tolerance = 0
            // Each checkpoint gets an enter-style or exit-style marker, chosen by what
            // getMarkerType reads for it from the round table.
            response.rows.forEach{
                checkpointList.add(it)
                duration += it.time
                // Overwritten on every row, so only the last checkpoint's aftertolerance is kept.
                tolerance = it.aftertolerance
                val markerType = getMarkerType(it)
                if(markerType.isExit){
                    addMarker(it, MARKER_TYPE_EXIT)
                }else{
                    addMarker(it, MARKER_TYPE_ENTER)
                }
            }

            dataHelper.close()
            adjustBounds()
            recyclerview.adapter!!.notifyDataSetChanged()
            txtRouteTitle.text = lastRonda?.name.toString()
            // Duration is the sum of the checkpoint times plus that last tolerance, e.g. times 10
            // and 15 with a last aftertolerance of 5 give 30 minutes.
            duration += tolerance
            txtRouteDuration.text = getString(R.string.duration) + ": "+ duration + " " + getString(R.string.minute_abv)
            txtRouteRemain.text = getString(R.string.time_remain) + ": "+ duration + " " + getString(R.string.minute_abv)
            // Stored so that updateTimeRemaining can count down from it once the round has
            // started.
            SharedPreferencesRepository.setRouteDuration(duration)
        }
    }

    /**
     * Adds one numbered marker tagged with its checkpoint; a checkpoint whose latitude or
     * longitude does not parse as a number gets no marker, so markerList can be shorter than
     * checkpointList.
     */
    private fun addMarker(checkpoint: Checkpoint, markerType: Int) {
        val lat = checkpoint.chpRLatitud.toDoubleOrNull()
        val lng = checkpoint.chpRLongitud.toDoubleOrNull()
        lat?.let {
            lng?.let {
                val markerPosition = LatLng(lat, lng)
                // getIconMarker returns the shared generator, so this local and this.iconGen are
                // the same object and both anchor values come from it.
                val iconGen = getIconMarker(checkpoint, markerType)
                val markerOptions = MarkerOptions()
                    .position(markerPosition)
                    .title("(" + checkpoint.rowNumber + ") " + checkpoint.zonCdescripcion)
                    .icon(
                        BitmapDescriptorFactory.fromBitmap(
                            iconGen.makeIcon(
                                checkpoint.rowNumber
                            )
                        )
                    ).anchor(iconGen.anchorU, this.iconGen.anchorV)
                // The tag is what the click listeners, showInfoMarker, setMarkerDone and
                // setMarkerToDeparture use to map a marker back to its checkpoint.
                val googleMarker = mMap.addMarker(markerOptions)!!
                googleMarker.tag = checkpoint
                markerList.add(googleMarker)
            }
        }
    }

    /**
     * Marker kinds passed to getIconMarker; only type "2" checkpoints look different between the
     * two.
     */
    companion object {
        val MARKER_TYPE_ENTER = 0
        val MARKER_TYPE_EXIT = 1

        val MAP_STATUS = "MAP_STATUS"
    }

    /**
     * Sets the shared generator's background from chpNTipo and returns it: "1" and "3" get their
     * own images, "2" turns red unless the marker is an enter marker, and any other type keeps the
     * green default. The generator is mutated in place, so callers must call makeIcon before the
     * next call.
     */
    private fun getIconMarker(checkpoint: Checkpoint, markerType: Int): IconGenerator {
        var imageBackground = R.drawable.marker_green_empty

        when (checkpoint.chpNTipo) {
            "1" -> {
                imageBackground = R.drawable.marker_green_bt
            }
            "2" -> {
                if (markerType != MARKER_TYPE_ENTER) {
                    imageBackground = R.drawable.marker_red_empty
                }
            }
            "3" -> {
                imageBackground = R.drawable.marker_green_nfc
            }
        }

        iconGen.setBackground(resources.getDrawable(imageBackground))
        iconGen.setTextAppearance(R.style.markerTextStyle)
        iconGen.setContentPadding(0, 0, 20, 0)

        return iconGen
    }

    /**
     * Draws a geofence circle for every type "2" marker that getMarkerType does not report as both
     * isExit and isFinish, and dims those it does. Each call appends new circles to
     * geoFenceLimitsList without removing the ones drawn before.
     */
    private fun drawCircles() {
        val dataHelper = DataHelper()
        for (marker in markerList) {
            val checkpoint = marker.tag
            if(checkpoint is Checkpoint){
                if (checkpoint.chpNTipo == "2") {
                    val checkpointMap = getMarkerType(checkpoint)
                    if(checkpointMap.isExit && checkpointMap.isFinish) {
                        marker.alpha = 0.5f
                    } else {
                        drawGeofence(marker)
                        marker.alpha = 1f
                    }
                }
            }

        }
        dataHelper.close()
    }

    private fun adjustRecyclerView() {
        val set = ConstraintSet()
        set.clone(clList)
        set.connect(llmap.id, ConstraintSet.TOP, clList.id, ConstraintSet.TOP, 18)
        set.connect(llmap.id, ConstraintSet.BOTTOM, clList.id, ConstraintSet.BOTTOM, 18)
        set.connect(llmap.id, ConstraintSet.LEFT, clList.id, ConstraintSet.LEFT, 0)
        set.constrainWidth(llmap.id, ConstraintSet.MATCH_CONSTRAINT)
        set.applyTo(clList)
    }

    /**
     * Yes/no dialog: yes runs positiveButtonClick with the dialog, and no only cancels it.
     */
    private fun showRoundAlert(
        title: String,
        message: String,
        positiveButtonClick: (dialog: DialogInterface, tag: Int) -> Unit
    ) {
        val dialog = AlertDialog.Builder(this)

        //set the message
        dialog.setTitle(title)
        dialog.setMessage(message)
        dialog.setPositiveButton(
            android.R.string.yes
        ) { dialog, which ->
            positiveButtonClick(dialog, which)
        }
        dialog.setNegativeButton(
            android.R.string.no
        ) { dialogInterface, _ ->
            dialogInterface.cancel()
        }
        //finally show
        dialog.show()
    }

    /**
     * Fits the camera around every checkpoint marker plus the person marker, if there is one. The
     * work is posted to the map fragment's view, and nothing happens before the map has loaded or
     * while there are no checkpoint markers.
     */
    private fun adjustBounds() {
        if(isMapLoaded) {
            val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
            mapFragment.view?.post {
                if (markerList.isNotEmpty()) {
                    val builder = LatLngBounds.Builder()
                    for (m in markerList) {
                        builder.include(m.position)
                    }

                    positionMarker?.let {
                        builder.include(it.position)
                    }

                    val bounds = builder.build()
                    val padding = 0
                    val cu = CameraUpdateFactory.newLatLngBounds(bounds, padding)
                    // The first fit jumps into place with moveCamera; the animateCamera below then
                    // runs with the same bounds.
                    if (isFirstAnimation) {
                        LogRepository.addLog("start of map padding assignment on device screen (moveCamera)")
                        mMap.moveCamera(cu)
                        LogRepository.addLog("end of map padding assignment on device screen")
                        isFirstAnimation = false
                    } else {
                        LogRepository.addLog("start of map padding assignment on device screen (animateCamera) 1")
                    }
                    mMap.animateCamera(cu)
                    LogRepository.addLog("end of map padding assignment on device screen (animateCamera) 1")
                }
            }

        }

    }

    private fun toastError(mensaje: String) {
        Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show()
    }

    /**
     * Base-activity hook that builds a location wrapper and starts updates; onCreate builds its
     * own wrapper as well, and onResume starts updates again on whichever is stored.
     */
    override fun findAndInitViews() {
        mLocationWrapper = LocationTimeWrapper(this, mLocationCallback, 0, 10000)
        mLocationWrapper.checkPermissionsAndStartLocationUpdates()
    }

    /**
     * Builds the views, the map, the Retrofit service and the packet queue, restores a started
     * round, and adds the round list fragment. iconGen and geofencesHelper are created last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        intent.extras?.let {
            // A missing extra makes getString return null, which toString turns into the text
            // "null".
            isFromSettings = it.getString("FROM_SETTINGS").toString()
        }
        setContentView(R.layout.activity_round_map_legacy)
        contenedor.visibility = View.VISIBLE
        llmap.visibility = View.GONE
        setBackgroundImage()
        // onMapReady arrives through this callback; until then mMap is not initialised.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment!!.getMapAsync(this)
        val retrofit = RetrofitClient.getClient()

        checkpointService = retrofit.create(
            CheckpointService::class.java
        )

        // Replaces any wrapper set earlier, so later start and stop calls act on this instance.
        mLocationWrapper = LocationTimeWrapper(this, mLocationCallback, 5, 10000)

        // Set the adapter
        recyclerview.layoutManager = LinearLayoutManager(this)
        // A list tap opens the marker's info window, centres the map on it and opens the action
        // panel for that checkpoint.
        recyclerview.adapter =
            MyCheckpointRecyclerViewAdapter(
                checkpointList,
                object : MyCheckpointRecyclerViewAdapter.OnListInteractionListener {
                    override fun onClick(item: Checkpoint) {
                        showInfoMarker(item)
                        showActions(item)
                    }
                })

        // Hides the action panel, brings back the start button and toggles the drawer.
        clSearch.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showView(cl_arrive, false, false, "BOTTOM_UP")
                showView(favStart, true, true, "FADE_IN")
                toggleDrawer()
            }
        })

        initViews()
        showView(cl_arrive, false, false, "BOTTOM_UP")

        favCloseInfo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
            showView(cl_arrive, false, true, "BOTTOM_UP")
            showView(favStart, true, true, "FADE_IN")
            }
        })

        favStart.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                toggleStart()
            }
        })

        // Runs before the map is ready, so the restored round is drawn later by onMapReady.
        checkSaved()

        // Queue created once per activity; its sender posts to the events endpoint with a
        // timestamp parameter added.
        roundQueueId = SendPacketService.getInstance().createQueue(
            JsonPostPacketSender(AppParams.REST_EVENTS + Utils.getTimeStampParam(false))
        )

        supportFragmentManager.beginTransaction()
            .add(
                com.renvatro.android.cleanapp.R.id.contenedor,
                RoundListFragment.newInstance(1, isFromSettings),
                "Lista"
            )
            .commit()

        geofencesHelper = GeofencesHelper()
        iconGen = IconGenerator(this)
    }

    /**
     * Applies the configured list title (the default stays when the value is empty) and builds the
     * three speed-dial actions.
     */
    private fun initViews() {
        with(JSONObject(SharedPreferencesRepository.getConfig())) {
            var txtListaRondas = optString("btnVerRondasNombre", "")
            if (txtListaRondas.isNotEmpty()) {
                text_title.text = txtListaRondas
            }

            optString("btnHomePanicoNombre", this@RoundMapActivity.getString(R.string.panic))
        }

        floatingActionButton.addActionItem(
            SpeedDialActionItem.Builder(R.id.fab_contact, R.drawable.ic_contacts)
                .setLabel(R.string.contacto)
                .setLabelClickable(true)
                .create()
        );
        floatingActionButton.addActionItem(
            SpeedDialActionItem.Builder(R.id.fab_sos, R.drawable.ic_helpdesk)
                .setLabel(getString(R.string.SOS))
                .setLabelClickable(true)
                .create()
        );
        floatingActionButton.addActionItem(
            SpeedDialActionItem.Builder(R.id.fab_news, R.drawable.ic_newspaper)
                .setLabel(getString(R.string.novedad))
                .setLabelClickable(true)
                .create()
        );

        floatingActionButton.setOnActionSelectedListener(object :
            SpeedDialView.OnActionSelectedListener {
            override fun onActionSelected(actionItem: SpeedDialActionItem): Boolean {
                when (actionItem.id) {
                    R.id.fab_contact -> {
                        // ACTION_CALL places the call directly; a missing call permission raises
                        // SecurityException, which is only logged, like a missing dialer.
                        try {
                            LogRepository.addLog("CLICK PHONE CALL TO: " + RenvaTroApplication.getAppContext().callAlarmNumber)
                            val intent = Intent(Intent.ACTION_CALL)
                            intent.data = Uri.parse("tel:" + RenvaTroApplication.getAppContext().callAlarmNumber)
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            Log.e("Calling a Phone Number", "Call failed", e)
                        } catch (e: SecurityException) {
                            Log.e("Calling a Phone Number", "Call failed", e)
                        }
                    }
                    R.id.fab_sos -> {
                        // Title falls back to the panic string if the config is not valid JSON, or
                        // to Constants.SOS if the key is absent.
                        var title = getString(R.string.panic)
                        try {
                            val configJson = JSONObject(SharedPreferencesRepository.getConfig())
                            title = configJson.optString("btnHomePanicoNombre", Constants.SOS)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                        val intent = Intent(this@RoundMapActivity, AlarmsMapActivity::class.java)
                        intent.putExtra("code", RenvaTroApplication.getAppContext().sosAlarmCode)
                        intent.putExtra(
                            "cancelCode",
                            RenvaTroApplication.getAppContext().sosCancelAlarmCode
                        )
                        intent.putExtra("alarm", Constants.SOS)
                        intent.putExtra("title", title)
                        intent.putExtra("extra_is_alarm", true)
                        startActivity(intent)
                    }
                    // The report screen gets the same queue id, so its packets join this
                    // activity's queue.
                    R.id.fab_news -> {
                        val intent = Intent(this@RoundMapActivity, RoundReportActivity::class.java)
                        intent.putExtra("queueId", roundQueueId)
                        startActivity(intent)
                    }
                }
                return false
            }

        })
    }

    /**
     * A round counts as started only when both the stored route and the stored checkpoints are
     * non-empty; both are then restored and the button shows stop. Otherwise it shows play, even
     * if one of the two values is present.
     */
    private fun checkSaved() {
        val storedRonda = SharedPreferencesRepository.getLastRoute()
        val storedCheckpoint = SharedPreferencesRepository.getRouteInProgress()
        if (storedRonda.isNotEmpty() && storedCheckpoint.isNotEmpty()) {
            lastRonda = Gson().fromJson(storedRonda, Ronda::class.java)
            lastCheckPointResponse =
                Gson().fromJson(storedCheckpoint, CheckPointResponse::class.java)
            favStart.setImageResource(R.drawable.ic_stop_red_32dp)
        }

        if (lastRonda == null || lastCheckPointResponse == null) {
            favStart.setImageResource(R.drawable.ic_play_circle_outline_green_32dp)
        }

    }

    /**
     * The start dialog appears only when both stored values are empty; if either one is present,
     * the stop dialog appears instead.
     */
    private fun toggleStart() {
        val storedCheckpoint = SharedPreferencesRepository.getRouteInProgress()
        if (storedCheckpoint.isEmpty()) {
            val storedRonda = SharedPreferencesRepository.getLastRoute()
            if (storedRonda.isEmpty()) {
                val title = getString(R.string.title_start_round)
                val message = getString(R.string.message_start_round)
                showRoundAlert(title, message, startButtonClick)
            } else {
                val title = getString(R.string.title_stop_round)
                val message = getString(R.string.message_stop_round)
                showRoundAlert(title, message, stopButtonClick)
            }
        }else{
            val title = getString(R.string.title_stop_round)
            val message = getString(R.string.message_stop_round)
            showRoundAlert(title, message, stopButtonClick)
        }
    }

    /**
     * Persists the current round and checkpoints plus the start time that updateTimeRemaining
     * counts from, writes the round table rows and alarms through insertRoute, then creates the
     * geofences. If nothing is loaded, Gson stores the JSON text for null.
     */
    private val startButtonClick = { dialog: DialogInterface, which: Int ->
        SharedPreferencesRepository.setRouteInProgress(Gson().toJson(lastCheckPointResponse))
        SharedPreferencesRepository.setLastRoute(
            Gson().toJson(
                lastRonda
            )
        )
        SharedPreferencesRepository.setRouteInitTs(Date().time)
        favStart.setImageResource(R.drawable.ic_stop_red_32dp)
        Toast.makeText(
            this,
            getString(R.string.route_started),
            Toast.LENGTH_SHORT
        ).show()
        insertRoute()
        geofencesHelper.createGeofencesFromRoute()
        dialog.dismiss()
    }

    /**
     * Clears the persisted round, start time and duration, removes geofences and drawn circles,
     * deletes the round table and cancels the checkpoint alarms. It only undoes state; markers
     * keep their current look.
     */
    private val stopButtonClick = { dialog: DialogInterface, which: Int ->
        SharedPreferencesRepository.setRouteInProgress("")
        SharedPreferencesRepository.setLastRoute("")
        SharedPreferencesRepository.setRouteInitTs(0)
        SharedPreferencesRepository.setRouteDuration(0)
        favStart.setImageResource(R.drawable.ic_play_circle_outline_green_32dp)
        geofencesHelper.removeAllGeofences()
        for( marker in geoFenceLimitsList ){
            marker.circle.remove()
        }
        removeRoute()
        geoFenceLimitsList = arrayListOf()
        dialog.dismiss()
    }

    /**
     * Empties the round table and cancels the alarms that insertRoute scheduled, using the same
     * request code and action.
     */
    private fun removeRoute() {
        val dataHelper = DataHelper()
        dataHelper.deleteAll(GeofencesHelper.tableName)
        dataHelper.close()

        // Same pairing as in insertRoute: a time seen an odd number of times keeps its last
        // checkpoint, and an even count drops it, e.g. times 5, 5, 10 leave only the checkpoint at
        // 10.
        val mapCheckPoints = mutableMapOf<Int, Checkpoint>()
        for(checkPoint in checkpointList){
            val timeKey = checkPoint.time
            val previousCheckPoint = mapCheckPoints[timeKey]
            if(previousCheckPoint == null){
                mapCheckPoints.put(timeKey, checkPoint)
            }else{
                mapCheckPoints.remove(timeKey)
            }
        }

        for(it in mapCheckPoints){
            // The request code is the checkpoint id plus the same offset insertRoute uses, so each
            // cancel matches the alarm set for that checkpoint.
            AlarmReceiver.cancelAlarm(
                it.value.id.toInt() + 1300,
                "com.renvatro.android.vigicontrol.features.common.ALARM_CHECKPOINTS"
            )
        }
    }

    /**
     * Writes two round table rows per checkpoint, transition 1 and transition 2, each with its own
     * expiry, then schedules one alarm per checkpoint whose time survives the pairing below. Alarm
     * times count from lastRonda's start hour and minute, so lastRonda must be set.
     */
    private fun insertRoute() {
        val dataHelper = DataHelper()

        val mapCheckPoints = mutableMapOf<Int, Checkpoint>()
        for(checkPoint in checkpointList){
            val timeKey = checkPoint.time
            // Expiry offset in ms from time plus beforetolerance, e.g. time 10 and beforetolerance
            // 5 give (10+5)*60*1000 = 900000, which getValuesFromCheckpoint adds to the current
            // time.
            val timeInMills1 = (checkPoint.time.toLong() + checkPoint.beforetolerance) * 60L * 1000L
            val id1 = dataHelper.insert("round", getValuesFromCheckpoint(checkPoint, 1, timeInMills1))

            Log.i("@_RenvaTroActivity", "Agregando checkpoint: " + id1)
            val timeInMills2 = (checkPoint.time.toLong() + checkPoint.aftertolerance) * 60L * 1000L
            val id2 = dataHelper.insert("round", getValuesFromCheckpoint(checkPoint, 2, timeInMills2))

            Log.i("@_RenvaTroActivity", "Agregando fences: " + id2)

            val previousCheckPoint = mapCheckPoints[timeKey]
            if(previousCheckPoint == null){
                mapCheckPoints.put(timeKey, checkPoint)
            }else{
                mapCheckPoints.remove(timeKey)
            }

        }

        dataHelper.close()
        for(it in mapCheckPoints){
            // Today's calendar at the round's start time plus the checkpoint's minutes; Calendar
            // is lenient by default, so an overflowing minute rolls over, e.g. start 8:50 plus 20
            // sets MINUTE to 70, which becomes 9:10.
            val calendar: Calendar = Calendar.getInstance()
            calendar.set(Calendar.HOUR_OF_DAY, lastRonda!!.starthour.toInt())
            calendar.set(Calendar.MINUTE, lastRonda!!.startminutes.toInt() + it.value.time)
            calendar.set(Calendar.SECOND, 0)
            Log.i("@_RenvaTroActivity", "Setting alarm  for " + it.value.zonMobservacion + " to " + lastRonda!!.starthour + ":" + lastRonda!!.startminutes)

            val extra = Bundle()
            extra.putString("Name", it.value.zonMobservacion)
            // "when" holds the checkpoint time before beforetolerance is subtracted.
            extra.putLong("when", calendar.timeInMillis)
            // Checkpoint times already past today get no alarm; the rest fire beforetolerance
            // minutes early.
            if (calendar.timeInMillis > Calendar.getInstance().timeInMillis) {

                calendar.add(Calendar.MINUTE, -it.value.beforetolerance)
                val timeInMillis = calendar.timeInMillis
                AlarmReceiver.setAlarm(
                    extra,
                    timeInMillis,
                    it.value.id.toInt() + 1300,
                    "com.renvatro.android.vigicontrol.features.common.ALARM_CHECKPOINTS"
                )
            }

        }
    }

    /**
     * Builds one round table row: the transition tag, the checkpoint's key and type, isDone 0, an
     * absolute expiry (now plus the given ms) and the full checkpoint as JSON.
     */
    private fun getValuesFromCheckpoint(
        checkPoint: Checkpoint,
        tag: Int,
        expiration: Long
    ): ContentValues {
        val jsonStr = Gson().toJson(checkPoint)
        val values = ContentValues()
        values.put("transition", tag)
        values.put("chpIdKey", checkPoint.chpIdKey)
        values.put("chp_nTipo", checkPoint.chpNTipo)
        values.put("isDone", 0)
        values.put("expiration", Date().time + expiration)
        values.put("json", jsonStr)
        return values
    }

    /**
     * Only after a round is started: minutes since the start are subtracted from the stored
     * duration, e.g. 30 minutes with 12 gone shows 18. A negative result shows 0 in red.
     */
    private fun updateTimeRemaining() {
        val initTs = SharedPreferencesRepository.getRouteInitTs()

        if (initTs > 0) {
            val milisPast = Date().time - initTs
            val secsApart = milisPast / 1000
            val minutesCount = (secsApart / 60).toInt()
            val remain = SharedPreferencesRepository.getRouteDuration() - minutesCount
            val remainVal = if(remain < 0){
                txtRouteRemain.setTextColor(ContextCompat.getColor(this, R.color.redRenvaTro))
                0
            } else {
                txtRouteRemain.setTextColor(ContextCompat.getColor(this, R.color.secondary_text_material_light))
                remain
            }

            txtRouteRemain.text = getString(R.string.time_remain) + ": "+ remainVal + " " + getString(R.string.minute_abv)
        }
    }

    /**
     * Each drawn geofence circle paired with its checkpoint marker, so setMarkerDone can find the
     * circle by the marker's tag and stop can remove all of them.
     */
    var geoFenceLimitsList = arrayListOf<CircleMarker>()

    /**
     * EventBus handler that only logs the checkpoint id; like the other handlers, it receives
     * events only between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(checkpoint: Checkpoint) {
        Log.i("EventBus", "Evento: " + checkpoint.id)
    }

    /**
     * A geofence exit carries the checkpoint as JSON and marks it done on the map; a successful
     * fence creation redraws the circles. Enter events are ignored here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGeofenceEvent(geofenceEvent: GeofenceEvent) {
        when(geofenceEvent.type){
            GeofenceEvent.TYPE_ENTER -> {

            }
            GeofenceEvent.TYPE_EXIT -> {
                val checkpoint = Gson().fromJson(geofenceEvent.obj, Checkpoint::class.java)
                setMarkerDone(checkpoint)
            }
            GeofenceEvent.TYPE_ADD_FENCE -> {
                if(geofenceEvent.status == GeofenceEvent.STATUS_OK) {
                    drawCircles()
                }
            }
        }
    }

    /**
     * Dims every marker whose checkpoint has the same chpIdKey and removes its circle from the
     * map; the circle entries stay in geoFenceLimitsList.
     */
    private fun setMarkerDone(checkpoint: Checkpoint) {
        for (marker in markerList) {
            val checkpointMarker = marker.tag
            if(checkpointMarker is Checkpoint) {
                if (checkpoint.chpIdKey!! == checkpointMarker.chpIdKey) {
                    marker.alpha = 0.5f
                }
            }

        }

        for (marker in geoFenceLimitsList) {
            val checkpointMarker = marker.marker.tag
            if(checkpointMarker != null) {
                if (checkpoint.chpIdKey!! == (checkpointMarker as Checkpoint).chpIdKey) {
                    marker.circle.remove()
                }
            }

        }

    }

    /**
     * Redraws the matching marker with the exit-style icon, which turns type "2" checkpoints red,
     * once an arrival has been sent.
     */
    private fun setMarkerToDeparture(checkpoint: Checkpoint) {
        for (marker in markerList) {
            val checkpointMarker = marker.tag
            if(checkpointMarker is Checkpoint) {
                if (checkpoint.chpIdKey!! == checkpointMarker.chpIdKey) {
                    marker.setIcon(
                        BitmapDescriptorFactory.fromBitmap(
                            getIconMarker(
                                checkpoint,
                                MARKER_TYPE_EXIT
                            ).makeIcon(
                                checkpoint.rowNumber
                            )
                        )
                    )
                }
            }

        }
    }

    private fun showInfoMarker(item: Checkpoint) {
        // Finds the marker tagged with this checkpoint; a checkpoint without a marker moves
        // nothing.
        val googleMarker = markerList.firstOrNull { it.tag == item }
        if (googleMarker != null) {
            googleMarker.showInfoWindow()
            val cu = CameraUpdateFactory.newLatLng(googleMarker.position)
            LogRepository.addLog("start of map padding assignment on device screen (animateCamera) 2")
            mMap.animateCamera(cu)
            LogRepository.addLog("end of map padding assignment on device screen (animateCamera) 2")
        }
        toggleDrawer()
    }

    /**
     * Opens the action panel for a checkpoint that is not DONE. AVAILABLE checkpoints fill in the
     * title, detail and number and get an arrive button that fits their type; INPROGRESS ones open
     * the panel with whatever it showed before. Every button click first requires a started round.
     */
    private fun showActions(item: Checkpoint) {
        val markerType = getMarkerType(item)
        if(item.status != AppParams.CP_STATUS.DONE.name) {
            if (item.status == AppParams.CP_STATUS.AVAILABLE.name) {
                selectedCP = item
                txtTitleCp.text = item.zonCdescripcion.toString()
                txtDetailCp.text = item.zonMobservacion
                btnNumberCp.text = item.rowNumber
                val checkPointType = item.chpNTipo
                if (checkPointType != null) {
                    // Type "0" scans a QR code, "1" and "4" only close the panel, "2" sends an
                    // arrival or departure event, "3" opens the NFC dialog; the button is hidden
                    // once getMarkerType reports isFinish, and unknown types get no button.
                    when (checkPointType) {
                        "0" -> {
                            if(markerType.isFinish){
                                iv_arrive.visibility = View.INVISIBLE
                            }else {
                                iv_arrive.visibility = View.VISIBLE
                                iv_arrive.setImageResource(R.drawable.ronda_arribo_qr)
                                // A stored checkpoint set alone is enough to proceed; otherwise
                                // the stored route must be present, or the user is told the round
                                // has not started.
                                iv_arrive.setOnClickListener {
                                    val storedCheckpoint =
                                        SharedPreferencesRepository.getRouteInProgress()
                                    if (storedCheckpoint.isEmpty()) {
                                        val storedRonda = SharedPreferencesRepository.getLastRoute()
                                        if (storedRonda.isEmpty()) {
                                            Toast.makeText(
                                                this,
                                                R.string.route_not_started,
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        } else {
                                            Utils.startQRActivity(this)
                                            toogleActions(false)
                                        }
                                    } else {
                                        Utils.startQRActivity(this)
                                        toogleActions(false)
                                    }

                                }
                            }
                        }
                        "1" -> {
                            if(markerType.isFinish){
                                iv_arrive.visibility = View.INVISIBLE
                            }else {
                                iv_arrive.visibility = View.VISIBLE
                                iv_arrive.setImageResource(R.mipmap.ic_bluetooth)
                                iv_arrive.setOnClickListener {

                                    val storedCheckpoint =
                                        SharedPreferencesRepository.getRouteInProgress()
                                    if (storedCheckpoint.isEmpty()) {
                                        val storedRonda = SharedPreferencesRepository.getLastRoute()
                                        if (storedRonda.isEmpty()) {
                                            Toast.makeText(
                                                this,
                                                R.string.route_not_started,
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        } else {
                                            toogleActions(false)
                                        }
                                    } else {
                                        toogleActions(false)
                                    }

                                }
                            }
                        }
                        "2" -> {
                            if(markerType.isFinish){
                                iv_arrive.visibility = View.INVISIBLE
                            }else {

                                iv_arrive.visibility = View.VISIBLE
                                // isExit picks a departure sent with the exit row's id; otherwise
                                // an arrival is sent with the enter row's id. sendEvent later
                                // removes the geofence with that id.
                                if (markerType.isExit) {
                                    iv_arrive.setImageResource(R.drawable.ronda_partida)
                                    iv_arrive.setOnClickListener {

                                        val storedCheckpoint =
                                            SharedPreferencesRepository.getRouteInProgress()
                                        if (storedCheckpoint.isEmpty()) {
                                            val storedRonda =
                                                SharedPreferencesRepository.getLastRoute()
                                            if (storedRonda.isEmpty()) {
                                                Toast.makeText(
                                                    this,
                                                    R.string.route_not_started,
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                            } else {
                                                sendEvent(
                                                    item,
                                                    Constants.ROUND_DEPARTURE,
                                                    markerType.idExit
                                                )
                                                toogleActions(false)
                                            }
                                        } else {
                                            sendEvent(
                                                item,
                                                Constants.ROUND_DEPARTURE,
                                                markerType.idExit
                                            )
                                            toogleActions(false)
                                        }

                                    }
                                } else {
                                    iv_arrive.setImageResource(R.drawable.ronda_arribo)
                                    iv_arrive.setOnClickListener {

                                        val storedCheckpoint =
                                            SharedPreferencesRepository.getRouteInProgress()
                                        if (storedCheckpoint.isEmpty()) {
                                            val storedRonda =
                                                SharedPreferencesRepository.getLastRoute()
                                            if (storedRonda.isEmpty()) {
                                                Toast.makeText(
                                                    this,
                                                    R.string.route_not_started,
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                            } else {
                                                sendEvent(
                                                    item,
                                                    Constants.ROUND_ARRIVAL,
                                                    markerType.idEnter
                                                )
                                                toogleActions(false)
                                            }
                                        } else {
                                            sendEvent(item, Constants.ROUND_ARRIVAL, markerType.idEnter)
                                            toogleActions(false)
                                        }

                                    }
                                }
                            }
                        }
                        "3" -> {
                            if(markerType.isFinish){
                                iv_arrive.visibility = View.INVISIBLE
                            }else {
                                iv_arrive.visibility = View.VISIBLE
                                iv_arrive.setImageResource(R.drawable.ronda_arribo_nfc)
                                iv_arrive.setOnClickListener {

                                    val storedCheckpoint =
                                        SharedPreferencesRepository.getRouteInProgress()
                                    if (storedCheckpoint.isEmpty()) {
                                        val storedRonda = SharedPreferencesRepository.getLastRoute()
                                        if (storedRonda.isEmpty()) {
                                            Toast.makeText(
                                                this,
                                                R.string.route_not_started,
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        } else {
                                            val intent =
                                                Intent(this@RoundMapActivity, NfcDialog::class.java)
                                            // The code comes back in onActivityResult under
                                            // NFC_REQUEST and is sent there as an NFC round.
                                            startActivityForResult(intent, NFC_REQUEST)
                                            toogleActions(false)
                                        }
                                    } else {
                                        val intent =
                                            Intent(this@RoundMapActivity, NfcDialog::class.java)
                                        startActivityForResult(intent, NFC_REQUEST)
                                        toogleActions(false)
                                    }

                                }
                            }
                        }
                        "4" -> {
                            if(markerType.isFinish){
                                iv_arrive.visibility = View.INVISIBLE
                            }else {
                                iv_arrive.visibility = View.VISIBLE
                                iv_arrive.setImageResource(R.mipmap.ic_tag)
                                iv_arrive.setOnClickListener {

                                    val storedCheckpoint =
                                        SharedPreferencesRepository.getRouteInProgress()
                                    if (storedCheckpoint.isEmpty()) {
                                        val storedRonda = SharedPreferencesRepository.getLastRoute()
                                        if (storedRonda.isEmpty()) {
                                            Toast.makeText(
                                                this,
                                                R.string.route_not_started,
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        } else {
                                            toogleActions(false)
                                        }
                                    } else {
                                        toogleActions(false)
                                    }

                                }
                            }
                        }
                        else -> {
                            iv_arrive.visibility = View.GONE
                        }
                    }
                } else {
                    iv_arrive.visibility = View.GONE
                }

                // Forces the panel open; the button clicks call toogleActions(false), which then
                // closes it again.
                toogleActions(true)
            } else if(item.status == AppParams.CP_STATUS.INPROGRESS.name){
                selectedCP = item

                toogleActions(true)
            }

        }
    }

    /**
     * Reads the round table rows for this checkpoint's chpIdKey: rows with transition equal to
     * Geofence.GEOFENCE_TRANSITION_EXIT (2) give the exit id and done flag, and every other row
     * gives the enter ones. With no rows, both ids are -1 and both flags false; with several rows
     * per transition, the last one read wins.
     */
    private fun getMarkerType(item: Checkpoint): MarkerType {
        var isDoneExit = false
        var isDoneEnter = false
        var idEnter: Long = -1
        var idExit: Long = -1
        val dataHelper = DataHelper()
        val cursor = dataHelper.selectItem(
            "round",
            "chpIdKey",
            item.chpIdKey
        )
        if (cursor.moveToFirst()) {
            do {
                val transition = cursor.getInt(cursor.getColumnIndex("transition"))

                if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    isDoneExit = cursor.getInt(cursor.getColumnIndex("isDone")) == 1
                    idExit = cursor.getLong(cursor.getColumnIndex("_id"))
                } else {
                    isDoneEnter = cursor.getInt(cursor.getColumnIndex("isDone")) == 1
                    idEnter = cursor.getLong(cursor.getColumnIndex("_id"))
                }
            } while (cursor.moveToNext())
        }

        cursor.close()
        dataHelper.close()
        return MarkerType(idEnter, idExit, isDoneEnter, isDoneExit)
    }

    /**
     * The action panel and the start button are shown alternately: a visible panel is closed
     * unless forceShow is set, and in every other case the panel opens and the start button hides.
     */
    private fun toogleActions(forceShow: Boolean) {
        if(cl_arrive.visibility == View.VISIBLE && !forceShow){
            showView(cl_arrive, false, true, "BOTTOM_UP")
            showView(favStart, true, true, "FADE_IN")
        }else{
            showView(cl_arrive, true, true, "BOTTOM_UP")
            showView(favStart, false, true, "FADE_IN")
        }
    }

    /**
     * Visibility depends only on show (VISIBLE or GONE); the same assignment runs in both
     * branches.
     */
    private fun showView(view : View?, show: Boolean, isAnimated: Boolean, type: String){
        if(isAnimated){
            view?.visibility = if (show) View.VISIBLE else View.GONE
        } else {
            view?.visibility = if (show) View.VISIBLE else View.GONE
        }

    }

    private fun toggleDrawer() {
        drawer.visibility = if (drawer.visibility == View.GONE) View.VISIBLE else View.GONE
    }

    /**
     * Location updates are restarted here and stopped in onPause, and the remaining time is
     * refreshed. While ManAliveWrapper reports on, HomeActivity is opened on every resume.
     */
    override fun onResume() {
        drawer.visibility = View.GONE
        mLocationWrapper.checkPermissionsAndStartLocationUpdates()
        updateTimeRemaining()
        if(ManAliveWrapper.isManAliveOn()){
            startActivity(Intent(this, HomeActivity::class.java))
        }

        super.onResume()

    }


    override fun onPause() {
        mLocationWrapper.stopLocationUpdates()
        super.onPause()
    }

    /**
     * With no round loaded, back behaves normally. From the map, back returns to the list unless
     * both stored values show a started round, in which case the activity closes as usual.
     */
    override fun onBackPressed() {
        if (lastRonda == null || lastCheckPointResponse == null) {
            super.onBackPressed()
        } else {
            if (llmap.visibility == View.VISIBLE) {
                val storedCheckpoint = SharedPreferencesRepository.getRouteInProgress()
                if(storedCheckpoint.isEmpty()) {
                    toggleView()
                } else {
                    val storedRonda = SharedPreferencesRepository.getLastRoute()
                    if (storedRonda.isEmpty()) {
                        toggleView()
                    } else {
                        super.onBackPressed()
                    }
                }
            } else {
                super.onBackPressed()
            }
        }

    }

    /**
     * Registering only while started means EventBus events posted while the activity is stopped
     * are not received here.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Sends an arrival or departure packet for a checkpoint through the round queue, with the
     * current position, battery level and alarm code. Nothing is sent while no location fix
     * exists. On success, the geofence whose id matches the round table row is removed and the
     * marker is marked done or switched to departure.
     */
    fun sendEvent(selectedCheckpoint: Checkpoint, roundType: String, id: Long) {
        val patNombre = selectedCheckpoint.chpCZona

        val alarmCode: String
        if (roundType == Constants.ROUND_ARRIVAL) {
            // An arrival is also recorded on the application as lastArrival with the checkpoint's
            // reference.
            RenvaTroApplication.getAppContext().lastArrival = ArrivalMarker(
                "", "", "", selectedCheckpoint.chpCReference)
            alarmCode = RenvaTroApplication.getAppContext().arrivalAlarmCode
        } else {
            alarmCode = RenvaTroApplication.getAppContext().departureAlarmCode
        }

        val timeStamp = RenvaTroApplication.getAppContext().packetid
        if (lastLocation != null) {
            val packetSenderListener = object : SendPacketServiceListener {
                override fun onSendFailed(msg: String, queueId: Long) {
                    Toast.makeText(
                        this@RoundMapActivity,
                        getText(R.string.round_notification_error), Toast.LENGTH_LONG
                    ).show()

                    // A failed departure closes the activity; a failed arrival only shows the
                    // toast.
                    if (roundType == Constants.ROUND_DEPARTURE) {
                        finish()
                    }
                }

                override fun onSendComplete(
                    msg: String, queueId: Long,
                    response: String
                ) {
                    Toast.makeText(
                        this@RoundMapActivity,
                        getText(R.string.round_notification_sent), Toast.LENGTH_LONG
                    ).show()
                    GeofencesHelper().removeGeofenceById(id.toString())
                    if (roundType == Constants.ROUND_DEPARTURE) {
                        setMarkerDone(selectedCheckpoint)
                    } else if (roundType == Constants.ROUND_ARRIVAL) {
                        setMarkerToDeparture(selectedCheckpoint)
                    }
                }

                override fun onSendProgress(percentage: Int) {

                }
            }

            val eventPacket = EventPacket(
                packetSenderListener,
                Date().time,
                roundType,
                timeStamp,
                0,
                alarmCode,
                RenvaTroApplication.getAppContext().accountId,
                RenvaTroApplication.getAppContext().deviceId_2,
                lastLocation!!.latitude.toString(),
                lastLocation!!.longitude.toString(),
                lastLocation!!.accuracy.toString(),
                lastLocation!!.provider,
                patNombre,
                "",
                "",
                "",
                "",

                RenvaTroApplication.getAppContext().user_2.getNumericId(),
                "",
                selectedCheckpoint.chpCReference,
                "", ToolBox.getBatteryLevel(this@RoundMapActivity),
                ""
            )
            // Queued on roundQueueId; the listener above reports the result for this packet.
            SendPacketService.getInstance().sendPacket(eventPacket, roundQueueId)
        }
    }

    /**
     * A QR result is recognised by IntentIntegrator, which returns null for request codes that are
     * not its own, so the NFC result reaches the second branch. A cancelled scan leaves contents
     * null and does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            if (result.contents == null) {

            } else {
                Log.d("QRCode", result.contents)
                Toast.makeText(
                    this@RoundMapActivity,
                    resources.getString(R.string.qr_read_ok), Toast.LENGTH_LONG
                ).show()
                mCurrentResultRoundCode = result.contents
                // The current beacon, if there is one, is captured alongside the QR code;
                // sendRound uses it only for the manual modes.
                if (BeaconTrackingService.beacon != null) {
                    val beacon = BeaconTrackingService.getBeaconString(
                        BeaconTrackingService.beacon
                    )
                    mCurrentBeacon = beacon
                }
                sendRound("ROUND_QR_CODE")

            }
        } else if (requestCode == NFC_REQUEST && resultCode == Activity.RESULT_OK) {
            val code = data?.getStringExtra("code")
            LogRepository.addLog("NFC: NFC_REQUEST in RoundMapActivity, $code")
            code?.let { Log.d("NFC", it) }
            // A RESULT_OK from the NFC dialog is expected to carry the "code" extra.
            mCurrentResultRoundCode = code!!
            Toast.makeText(
                this,
                resources.getString(R.string.nfc_read_ok), Toast.LENGTH_LONG
            ).show()

            sendRound("ROUND_NFC")
        }
    }

    /**
     * Records the send time and hands the round to a new HomePresenter, which gets its own
     * location wrapper. The mode picks the argument slot the code goes into: QR content goes
     * second, the NFC code fourth, and the manual modes pass the beacon.
     */
    private fun sendRound(mRoundType: String) {
        lastTimeSendRound = System.currentTimeMillis()
        val mPresenter = HomePresenter(
            Injection.provideGetAssignsUseCase(),
            LocationTimeWrapper(this, mLocationCallback, 0, 10000),
            Injection.provideGetGoogleApiKeyUseCase()
        )
        // A missing fix is only logged; the round is still sent with a null location.
        if (lastLocation == null) {
            LogRepository.addLog("""$mRoundType: Error getting location""")
        }
        when (mRoundType) {
            "ROUND_MANUAL_DEPARTURE" -> {
                mPresenter.sendRoundAlarm(
                    Constants.ROUND_DEPARTURE, "",
                    mCurrentBeacon, ""
                    , RenvaTroApplication.getAppContext().deviceId_2, lastLocation
                    , ToolBox.getBatteryLevel(this), roundQueueId
                )
            }
            "ROUND_MANUAL_ARRIVAL" -> {
                mPresenter.sendRoundAlarm(
                    Constants.ROUND_ARRIVAL, "",
                    mCurrentBeacon, ""
                    , RenvaTroApplication.getAppContext().deviceId_2, lastLocation
                    , ToolBox.getBatteryLevel(this), roundQueueId
                )
            }
            "ROUND_NFC" -> {
                mPresenter.sendRoundAlarm(
                    Constants.ROUND_ARRIVAL, "",
                    "", mCurrentResultRoundCode
                    , RenvaTroApplication.getAppContext().deviceId_2, lastLocation
                    , ToolBox.getBatteryLevel(this), roundQueueId
                )
            }
            "ROUND_QR_CODE" -> {
                mPresenter.sendRoundAlarm(
                    Constants.ROUND_ARRIVAL, mCurrentResultRoundCode,
                    "", ""
                    , RenvaTroApplication.getAppContext().deviceId_2, lastLocation
                    , ToolBox.getBatteryLevel(this), roundQueueId
                )
            }
        }
    }

    /**
     * Draws a translucent grey circle with a 40-metre radius around the marker and records the
     * pair so it can be removed later.
     */
    @SuppressLint("MissingPermission")
    fun drawGeofence(geoFenceMarker: Marker) {
        val circleOptions = CircleOptions()
            .center(geoFenceMarker.position)
            .strokeColor(Color.argb(50, 70, 70, 70))
            .fillColor(Color.argb(100, 150, 150, 150))
            .radius(40.0)

        val circle = mMap.addCircle(circleOptions)
        geoFenceLimitsList.add(
            CircleMarker(
                circle,
                geoFenceMarker
            )
        )
    }

    /**
     * Request code for NfcDialog, matched in onActivityResult.
     */
    private val NFC_REQUEST = 1001

    /**
     * A man-alive event opens HomeActivity, as onResume does when the mode is already on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGenericEvent(event: GenericEvent) {
        if(event.type == GenericEvent.TYPE_MAN_ALIVE){
            startActivity(Intent(this, HomeActivity::class.java))
        }
    }
}
