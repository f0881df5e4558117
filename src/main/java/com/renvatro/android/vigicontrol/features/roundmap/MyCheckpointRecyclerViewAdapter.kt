/*
 * Binds a fixed list of Checkpoints to rows showing description, observation and row number. Both
 * the whole row and its position button forward the same Checkpoint to the
 * OnListInteractionListener, so a tap anywhere on the row produces one identical callback. The
 * list is held by reference and is not copied, so item count and binding follow whatever that list
 * contains.
 */
package com.renvatro.android.vigicontrol.features.roundmap

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.renvatro.android.vigicontrol.R
import com.renvatro.android.vigicontrol.model.Checkpoint

class MyCheckpointRecyclerViewAdapter(
    private val mValues: List<Checkpoint>,
    private val mListener: OnListInteractionListener) : RecyclerView.Adapter<MyCheckpointRecyclerViewAdapter.ViewHolder>() {



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.cp_map_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = mValues.size

    /**
     * Listeners are set again on every bind because recycled holders still carry the listener of
     * the item they showed last.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]

        holder.mView.setOnClickListener {
            mListener.onClick(item)
        }

        holder.mDescription.text = item.zonMobservacion
        holder.mName.text = item.zonCdescripcion
        holder.mPosition.text = item.rowNumber

        holder.mPosition.setOnClickListener {
            mListener.onClick(item)
        }
    }

    inner class ViewHolder(v: View) :
            RecyclerView.ViewHolder(v) {
        val mView: View = v
        val mName: TextView = v.findViewById(R.id.tvName)
        val mDescription: TextView = v.findViewById(R.id.tvDescription)
        /**
         * The view is looked up as a MaterialButton but stored as a plain Button, which is enough
         * for setting text and a click listener.
         */
        val mPosition: Button = v.findViewById<MaterialButton>(R.id.btnPosition)

        override fun toString(): String {
            return super.toString() + " '" + mName.text + "'"
        }
    }

    /**
     * A single callback, onClick(item), serves both the row tap and the position button tap.
     */
    interface OnListInteractionListener {
        fun onClick(item: Checkpoint)
    }
}
