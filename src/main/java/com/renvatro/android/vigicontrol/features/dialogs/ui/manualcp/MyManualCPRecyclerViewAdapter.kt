/*
 * Binds each Checkpoint of a list to a row that shows its id, description and formatted distance,
 * and reports a long press on a row to the fragment's listener. The adapter keeps a reference to
 * the list rather than a copy, so changes the owner makes appear after the owner calls a notify
 * method.
 */
package com.renvatro.android.vigicontrol.features.dialogs.ui.manualcp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renvatro.android.vigicontrol.R
import com.renvatro.android.vigicontrol.model.Checkpoint

/**
 * [RecyclerView.Adapter] that can display a [Checkpoint] and makes a call to the
 * specified [ManualCPFragment.OnListFragmentInteractionListener].
 */
class MyManualCPRecyclerViewAdapter(
    private val mValues: List<Checkpoint>,
    private val mListener: ManualCPFragment.OnListFragmentInteractionListener?
) : RecyclerView.Adapter<MyManualCPRecyclerViewAdapter.ViewHolder>() {

    /**
     * One listener is shared by every row; it finds the item through the view tag set in
     * onBindViewHolder and returns true to consume the long press.
     */
    private val mOnClickListener: View.OnLongClickListener
    init {
        mOnClickListener = View.OnLongClickListener { v ->
            val item =  v.tag as Checkpoint
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            mListener?.onListFragmentInteraction(item)
            true
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_manualcp, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        holder.mIdView.text = item.id
        holder.mContentView.text = item.zonCdescripcion
        // A distance of zero or less is shown as the no-data text instead of a number.
        if (item.distance > 0) {
            holder.mDistanceView.text = getFormatDistance(item.distance)
        } else {
            holder.mDistanceView.text = holder.mContext.getString(R.string.no_data)
        }
        with(holder.mView) {
            // The tag is reset on every bind, so a recycled view reports the item it currently
            // shows.
            tag = item
            setOnLongClickListener(mOnClickListener)
        }
    }

    private fun getFormatDistance(distance: Int): String {
        var newDis = distance
        var format = "m"
        // Integer division drops the remainder: 1500 becomes "1 km", while exactly 1000 stays
        // "1000 m".
        if (newDis > 1000) {
            newDis /= 1000
            format = "km"
        }
        return "$newDis $format"
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mIdView: TextView = mView.findViewById(R.id.tx_number)
        val mContentView: TextView = mView.findViewById(R.id.tx_content)
        val mDistanceView: TextView = mView.findViewById(R.id.tx_distance)
        val mContext: Context = mView.context

        override fun toString(): String {
            return super.toString() + " '" + mContentView.text + "'"
        }
    }
}
