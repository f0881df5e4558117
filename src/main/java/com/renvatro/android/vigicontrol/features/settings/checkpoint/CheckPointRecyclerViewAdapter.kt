/*
 * Binds Checkpoint objects to rows that show the description, street, registration date and a type
 * icon loaded with Glide from app resources. One shared click listener takes the row's Checkpoint
 * from the view's tag. onBindViewHolder sets that tag on every bind, so recycled rows report their
 * current item. The list is the one the fragment passed in, not a copy.
 */
package com.renvatro.android.vigicontrol.features.settings.checkpoint

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renvatro.android.vigicontrol.R
import com.renvatro.android.vigicontrol.application.RenvaTroApplication
import com.renvatro.android.vigicontrol.model.Checkpoint
import com.renvatro.android.vigicontrol.networking.glide.GlideApp

/**
 * [RecyclerView.Adapter] that can display a [Checkpoint] and makes a call to the
 * specified [CheckPointListFragment.OnListFragmentInteractionListener].
 *
 */
class CheckPointRecyclerViewAdapter(private val mContext: Context,
                                           private val mValues: List<Checkpoint>,
                                           private val mListener: CheckPointListFragment.OnListFragmentInteractionListener?)
    : RecyclerView.Adapter<CheckPointRecyclerViewAdapter.ViewHolder>() {

private val mOnClickListener: View.OnClickListener
private val protocol: String
private val port: String
private val ip: String

    init {
        // The tag holds the Checkpoint set at bind time; with no listener, taps are ignored.
        mOnClickListener = View.OnClickListener {
            val item = it.tag as Checkpoint
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            mListener?.onListFragmentInteraction(item)
        }
        // The server protocol, port and address are read once, when the adapter is built.
        protocol = RenvaTroApplication.getAppContext().protocol
        port = RenvaTroApplication.getAppContext().port.toString()
        ip = RenvaTroApplication.getAppContext().ip
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_checkpoint, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.mZonCDescription.text = item.zonCdescripcion
        holder.mCueCCalle.text = item.cueCcalle
        // If dateString throws, the raw cueDfechaalta value is shown instead and the error is
        // logged.
        try{
            holder.mCueDFechaAlta.text = item.dateString
        }catch (ex: Exception){
            Log.e("CheckPointDate",ex.toString())
            holder.mCueDFechaAlta.text = item.cueDfechaalta
        }

        // The tag is reset on every bind because holders are reused for other positions.
        with(holder.mView) {
            tag = item
            setOnClickListener(mOnClickListener)
        }
        // Configura la imagen del tipo de checkpoint
        GlideApp.with(mContext)
                .load(getResourceImage(item.chpNTipo))
                .centerCrop()
                .into(holder.mChpNTipo)
    }

    override fun getItemCount(): Int = mValues.size

    /**
     * Maps the type codes "0" to "4" to icons, so "3" gives the NFC icon. A null or any other code
     * falls back to the QR code icon.
     */
    private fun getResourceImage(chpNTipo: String?): Int {
        return when(chpNTipo){
            "0" -> R.mipmap.ic_cp_qrcode
            "1" -> R.mipmap.ic_cp_transmit_blue
            "2" -> R.mipmap.ic_cp_ipos_cast
            "3" -> R.mipmap.ic_cp_nfc
            "4" -> R.mipmap.ic_cp_tag_purple
            else -> R.mipmap.ic_cp_qrcode
        }
    }

    private fun getUrlImage(chpNTipo: String?): String {
        val fileName = when(chpNTipo){
            "0" -> "qrcode16_96x96.png"
            "1" -> "transmit_blue_96x96.png"
            "2" -> "ipos_cast_96x96.png"
            "3" -> "icon-nfc_96x96.png"
            "4" -> "tag_purple_96x96.png"
            else -> "qrcode16_96x96.png"
        }
        return "$protocol://$ip:$port/resources/global/images/icons/$fileName"
    }

    /**
     * ViewHolder clase interna
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mZonCDescription: TextView = mView.findViewById(R.id.zon_cdescripcion)
        val mCueCCalle: TextView = mView.findViewById(R.id.cue_ccalle)
        val mCueDFechaAlta: TextView = mView.findViewById(R.id.cue_dfechaalta)
        var mChpNTipo: ImageView = mView.findViewById(R.id.chp_nTipo)

        /**
         * Appends the street text to the default description.
         */
        override fun toString(): String {
            return super.toString() + " '" + mCueCCalle.text + "'"
        }
    }
}
