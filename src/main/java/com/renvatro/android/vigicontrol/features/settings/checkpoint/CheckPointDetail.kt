/*
 * Edits one checkpoint. onCreate parses the JSON argument into a Checkpoint. onCreateView binds
 * its fields to the form and places a labelled circle overlay on an osmdroid map. The save, NFC
 * and delete actions copy the form back into that same object before passing it to the host's
 * listener. The host must be a CheckPointActivity that implements OnFragmentInteractionListener,
 * since it also supplies the default coordinates and the picture helper. While the map toggle is
 * checked, each scroll or zoom moves the marker to the map centre and remembers that point for the
 * next save.
 */
package com.renvatro.android.vigicontrol.features.settings.checkpoint

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.ToggleButton

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.renvatro.android.vigicontrol.R
import com.renvatro.android.vigicontrol.helper.picture.PictureWrapper
import com.renvatro.android.vigicontrol.model.Checkpoint
import com.renvatro.android.vigicontrol.utils.CustomScrollView

import java.util.Date

import kotlin.jvm.JvmStatic

import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

private const val ARG_CHECKPOINT = "CHECKPOINT"

/**
 * A simple [Fragment] subclass.
 * Use the [CheckPointDetail.newInstance] factory method to
 * create an instance of this fragment.
 */
class CheckPointDetail : Fragment(), View.OnClickListener {
    /**
     * Set in onAttach and cleared in onDetach; every action dereferences it with !!, so actions
     * only work while the fragment is attached.
     */
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Parsed once from the CP_PARAM JSON in onCreate and edited in place; onCreateView
     * dereferences it with !!, so the fragment must be built with a non-blank checkpoint JSON, as
     * newInstance does.
     */
    var checkpoint: Checkpoint? = null
    /**
     * Stays null until setMarkeToCenter first runs; while it is null, updateCheckpoint keeps the
     * checkpoint's existing coordinates.
     */
    private var lastPoint: GeoPoint? = null
    private var chekpointStr: String? = null
    /**
     * Takes the "beacon" extra of each BEACON_UPDATE broadcast, which only arrives between
     * onResume and onPause.
     */
    private var beacon: String? = ""
    private var beaconReceiver: BroadcastReceiver? = null
    val beaconFilter = IntentFilter()
    private lateinit var etName: EditText
    private lateinit var svMain: CustomScrollView
    private lateinit var tbMap: ToggleButton
    private lateinit var spnTypes: Spinner
    private lateinit var oMapView: MapView
    private lateinit var checkLockTag: CheckBox
    private lateinit var fabSave: FloatingActionButton
    private lateinit var fabDelete: FloatingActionButton
    /**
     * Replaced rather than moved each time the marker is re-centred.
     */
    private lateinit var marker: PositionCircleOverlay
    private lateinit var tilPosition: TextInputLayout
    private lateinit var tilComments: TextInputLayout
    private lateinit var btnNfc: Button
    private var btnCamera: Button? = null
    private lateinit var mPictureHelper: PictureWrapper

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.fabSave -> checkAndCommit()
            // The form is written into the checkpoint first, so the host gets current values
            // together with the lock-tag choice.
            R.id.btnNfc -> {
                updateCheckpoint()
                listener!!.onSaveNfc(checkpoint!!, checkLockTag.isChecked)
            }
            R.id.btnCamera -> showDialogPhoto()
            R.id.fabDelete -> showDialogDelete()
        }
    }

    /**
     * Saves only when the name has non-whitespace text. A name of "   " counts as blank: the form
     * scrolls to the top, focuses the name field, shows the error and returns without calling the
     * listener.
     */
    private fun checkAndCommit() {
        if (etName.text.toString().isBlank()) {
            svMain.scrollTo(0, 0)
            requestFocus(etName)
            etName.isFocusable = true
            etName.error = activity!!.getString(R.string.error_input_name)
            return
        }
        updateCheckpoint()
        listener!!.onSaveCheckPoint(checkpoint!!)
    }

    /**
     * Copies the form into the checkpoint. The type is stored as the spinner position in text, so
     * the fourth entry becomes "3", which onCreateView reads back with toInt. Coordinates are
     * overwritten only if the marker has been moved.
     */
    private fun updateCheckpoint() {
        checkpoint!!.zonCdescripcion = etName.text.toString()
        checkpoint!!.zonMobservacion = tilComments.editText!!.text.toString()
        checkpoint!!.chpNTipo = spnTypes.selectedItemPosition.toString()
        if (lastPoint != null) {
            checkpoint!!.chpRLatitud = lastPoint!!.latitude.toString()
            checkpoint!!.chpRLongitud = lastPoint!!.longitude.toString()
        }
    }

    /**
     * Only if the view accepts focus: the scroll view's focus is cleared, focus is requested again
     * and the soft keyboard is forced visible so the error can be seen.
     */
    private fun requestFocus(v: View) {
        if (v.requestFocus()) {
            svMain.clearFocus()
            v.requestFocus()
            activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            chekpointStr = it.getString(CP_PARAM)
        }
        // If the argument is blank, checkpoint stays null, which onCreateView cannot handle.
        if (!chekpointStr.isNullOrBlank())
            checkpoint = Gson().fromJson(chekpointStr, Checkpoint::class.java)
        beaconReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Extras are read with !!, so each broadcast on this action must carry them.
                beacon = intent.extras!!.getString("beacon")
                Log.d("CreateRoundBeacon", "RecibidoBroadcast:$beacon")
            }

        }
        beaconFilter.addAction("com.renvatro.android.vigicontrol.BEACON_UPDATE")
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (activity != null) {
            // mPictureHelper is only set here, so showDialogPhoto depends on this having run with
            // a CheckPointActivity host.
            mPictureHelper = (activity as CheckPointActivity).mPictureHelper
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_check_point_detail, container, false)
        v?.run {
            tilComments = findViewById(R.id.tilComments)
            etName = findViewById(R.id.etName)
            tilPosition = findViewById(R.id.tilPosition)
            spnTypes = findViewById(R.id.spnTypes)
            oMapView = findViewById(R.id.mapView)
            checkLockTag = findViewById(R.id.checkLockTag)
            svMain = findViewById(R.id.svMain)
            tbMap = findViewById(R.id.tbMap)
            btnNfc = findViewById(R.id.btnNfc)
            findViewById<Button>(R.id.btnCamera).setOnClickListener(this@CheckPointDetail)
            btnNfc.setOnClickListener(this@CheckPointDetail)
            fabDelete = findViewById(R.id.fabDelete)
            fabDelete.setOnClickListener(this@CheckPointDetail)
            findViewById<FloatingActionButton>(R.id.fabSave).setOnClickListener(this@CheckPointDetail)
            // Street tiles are fetched over the network at zoom 15. Existing overlays are dropped
            // so that only the checkpoint marker is drawn.
            oMapView.setTileSource(TileSourceFactory.MAPNIK)
            oMapView.setMultiTouchControls(true)
            oMapView.setUseDataConnection(true)
            oMapView.controller.setZoom(15.0)
            oMapView.overlays.clear()
            // Disable the scroll view while the map is being touched
            oMapView.setOnTouchListener { view, event ->
                if (event.action != MotionEvent.ACTION_UP && event.action != MotionEvent.ACTION_CANCEL) {
                    svMain.setEnableScrolling(false)
                } else {
                    svMain.setEnableScrolling(true)
                }
                // Returning false leaves the event to the map, so it still pans and zooms while
                // the scroll view is held still.
                false
            }
        }
        // A checkpoint without an id is new. It gets the host activity's position, type 2, empty
        // zone and texts, and a reference made from the current time in milliseconds. It also
        // cannot be deleted.
        if (checkpoint!!.id == null) {
            checkpoint!!.chpRLatitud = (activity as CheckPointActivity).latitude.toDouble().toString()
            checkpoint!!.chpRLongitud = (activity as CheckPointActivity).longitude.toDouble().toString()
            checkpoint!!.chpNTipo = "2"
            checkpoint!!.chpCZona = ""
            checkpoint!!.cueCobservacion = ""
            checkpoint!!.zonCdescripcion = ""
            checkpoint!!.chpCReference = Date().time.toString()
            fabDelete.hide()
        } else {
            fabDelete.show()
        }
        // Both coordinate strings must parse as doubles; otherwise the map starts at the host
        // activity's position, as for a new checkpoint.
        val startPoint = try {
            GeoPoint(checkpoint!!.chpRLatitud.toDouble(), checkpoint!!.chpRLongitud.toDouble())
        } catch (e: NumberFormatException) {
            GeoPoint((activity as CheckPointActivity).latitude.toDouble(), (activity as CheckPointActivity).longitude.toDouble())
        }
        // The spinner position equals the type code, so chpNTipo must hold a number inside the
        // spinner's range; a non-numeric value throws NumberFormatException here.
        spnTypes.setSelection(checkpoint!!.chpNTipo.toInt())
        spnTypes.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                checkType(position)
            }

        }
        // Applies the initial NFC visibility at once instead of waiting for the spinner's
        // selection callback.
        checkType(checkpoint!!.chpNTipo.toInt())
        tilComments.editText!!.setText(checkpoint!!.zonMobservacion)
        etName.setText(checkpoint!!.zonCdescripcion)
        // The marker is labelled with the zone text, which is empty for a new checkpoint.
        marker = PositionCircleOverlay(context!!, startPoint, checkpoint!!.chpCZona)
        oMapView.overlays.add(marker)
        oMapView.controller.setCenter(startPoint)
        // With tbMap checked, each scroll or zoom re-centres the marker and updates lastPoint.
        // When it is unchecked, the map moves but the saved position does not change.
        oMapView.addMapListener(object : MapListener {
            override fun onScroll(event: ScrollEvent?): Boolean {
                if (tbMap.isChecked) {
                    setMarkeToCenter()
                }
                return true
            }

            override fun onZoom(event: ZoomEvent?): Boolean {
                if (tbMap.isChecked) {
                    setMarkeToCenter()
                }
                return false
            }
        })
        oMapView.isClickable = false

        return v
    }

    /**
     * Type 3 shows the NFC write button and the lock-tag checkbox. Any other type hides them with
     * INVISIBLE, which keeps their layout space.
     */
    private fun checkType(selectedItemPosition: Int) {
        when(selectedItemPosition) {
            3 -> {
                btnNfc.visibility = View.VISIBLE
                checkLockTag.visibility = View.VISIBLE
            }
            else -> {
                btnNfc.visibility = View.INVISIBLE
                checkLockTag.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Drops every overlay, then draws a new marker at the map centre. For example, a centre of
     * 10.5, -20.25 becomes lastPoint, and the next save stores "10.5" and "-20.25".
     */
    private fun setMarkeToCenter() {
        oMapView.overlays.clear()
        val mapCenter = oMapView.mapCenter
        lastPoint = GeoPoint(mapCenter.latitude, mapCenter.longitude)
        marker = PositionCircleOverlay(context!!, lastPoint!!, checkpoint!!.chpCZona)
        oMapView.overlays.add(marker)
    }

    /**
     * The camera and gallery buttons both go through the host's picture helper, which checks
     * permissions first; cancel only closes the dialog.
     */
    private fun showDialogPhoto() {
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle(R.string.dialog_title_photo_cp)
        builder.setMessage(R.string.dialog_message_photo_cp)
        builder.setPositiveButton(R.string.camera) { dialog, which -> mPictureHelper.checkCameraPermissionAndTakePicture() }
        builder.setNegativeButton(R.string.gallery) { dialog, which -> mPictureHelper.checkPermissionsAndChoosePhotoFromGallary() }
        builder.setNeutralButton(R.string.cancelar) { dialog, which -> }
        builder.show()
    }

    /**
     * Only the Yes button reaches the listener; No leaves the checkpoint untouched.
     */
    private fun showDialogDelete() {
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle(R.string.dialog_title_delete_cp)
        builder.setMessage(R.string.dialog_message_delete_cp)

        builder.setPositiveButton(android.R.string.yes) { dialog, which ->
            listener!!.onDeleteCheckPoint(checkpoint!!)
        }
        builder.setNegativeButton(android.R.string.no) { dialog, which ->
        }
        builder.show()
    }

    fun onButtonPressed(uri: Uri) {
    }

    override fun onResume() {
        super.onResume()
        oMapView.onResume()
        // Pairs with the unregister in onPause. Unregistering a receiver that is not registered
        // throws, so the two calls must stay in matching lifecycle callbacks.
        activity!!.registerReceiver(beaconReceiver, beaconFilter)
    }

    override fun onPause() {
        super.onPause()
        oMapView.onPause()
        activity!!.unregisterReceiver(beaconReceiver)
    }

    /**
     * A host that does not implement OnFragmentInteractionListener fails at attach time rather
     * than on the first click.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Draws the checkpoint marker. On every draw, the stored coordinates are projected to pixels
     * through the fragment's map, a translucent red circle with a 25-pixel radius is painted
     * there, and the label is centred on it.
     */
    inner class PositionCircleOverlay(ctx: Context, private val coords: GeoPoint, private val text: String): Overlay(ctx) {
        override fun draw(canvas: Canvas, mapv: MapView, shadow: Boolean) {
            val screenPts = Point()
            this@CheckPointDetail.oMapView.projection.toPixels(coords, screenPts)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).also {
                it.color = Color.argb(100, 255, 50, 50)
            }
            canvas.drawCircle(screenPts.x.toFloat(), screenPts.y.toFloat(), 25f, paint)
            val textPaint = Paint().also {
                it.color = Color.BLACK
                it.textSize = 36f
                it.isAntiAlias = true
                it.textAlign = Paint.Align.CENTER
            }
            val bounds = Rect()
            textPaint.getTextBounds(text, 0, text.length, bounds)
            // Half the text height is added to the baseline so the label sits vertically centred.
            // For example, bounds 26 pixels high put the baseline 13 pixels below the circle's
            // centre.
            val height = bounds.height() / 2
            canvas.drawText(text, screenPts.x.toFloat(), (screenPts.y + height).toFloat(), textPaint)
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnFragmentInteractionListener {
        /**
         * Receives the edited checkpoint once its name has passed the blank check.
         */
        fun onSaveCheckPoint(checkpoint: Checkpoint)
        /**
         * blockWrite carries the state of the lock-tag checkbox.
         */
        fun onSaveNfc(checkpoint: Checkpoint, blockWrite: Boolean)
        fun onCancel()
        /**
         * Called only after the user confirms the delete dialog.
         */
        fun onDeleteCheckPoint(checkpoint: Checkpoint)
    }

    companion object {
        var TAG = "CHECKPOINTDETAIL"
        /**
         * Key of the checkpoint JSON in the arguments Bundle, read back in onCreate.
         */
        const val CP_PARAM = "CHECKPOINT"

        /**
         *
         * @param param1 Parameter 1.
         * @return A new instance of fragment CheckPointDetail.
         */
        @JvmStatic
        fun newInstance(param1: String) =
                CheckPointDetail().apply {
                    // param1 must be a Checkpoint serialised as JSON, because onCreate parses it
                    // with Gson.
                    arguments = Bundle().apply {
                        putString(CP_PARAM, param1)
                    }
                }
    }
}
