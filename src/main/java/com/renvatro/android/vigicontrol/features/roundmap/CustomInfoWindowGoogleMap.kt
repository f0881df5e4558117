/*
 * Shows a map marker's info window built from the Checkpoint stored in the marker's tag: the
 * marker title, the checkpoint's observation text and its row number on a button. Tapping that
 * button posts the Checkpoint on the default EventBus, so whichever subscriber is registered for
 * Checkpoint events handles it.
 */
package com.renvatro.android.vigicontrol.features.roundmap

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.renvatro.android.vigicontrol.R
import com.renvatro.android.vigicontrol.model.Checkpoint
import org.greenrobot.eventbus.EventBus

class CustomInfoWindowGoogleMap(private val context: Context) : GoogleMap.InfoWindowAdapter {

    override fun getInfoWindow(marker: Marker): View? {
        // The context must be an Activity for this cast to succeed, and the marker's tag must hold
        // a Checkpoint or the next cast throws.
        val infoWidow = (context as Activity).layoutInflater.inflate(R.layout.info_window_routes_alt, null)
        val checkPoint = marker.tag as Checkpoint

        val title = infoWidow.findViewById<View>(R.id.tvNameInfo) as TextView
        val tvName = infoWidow.findViewById<View>(R.id.tvDescriptionInfo) as TextView
        val btnPosition = infoWidow.findViewById<View>(R.id.btnPositionInfo) as Button

        title.text = marker.title
        tvName.text = checkPoint.zonMobservacion
        btnPosition.text = checkPoint.rowNumber

        btnPosition.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                EventBus.getDefault().post(checkPoint)

            }
        })

        return infoWidow
    }

    /**
     * Returning null here is harmless because getInfoWindow always returns a view, and the map
     * then uses that view as the whole window.
     */
    override fun getInfoContents(marker: Marker): View? {
        return null
    }
}
