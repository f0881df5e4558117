/*
 * Shows buffered events as rows of formatted timestamp, detail text and a localized status label.
 * onCreateViewHolder inflates each row and records the parent's context, which getStatus later
 * uses to resolve string resources, so binding depends on a holder having been created first.
 * onBindViewHolder reads the event at the given position from the list passed in at construction;
 * nothing here changes that list, so showing new data means building a new adapter.
 */
package com.renvatro.android.vigicontrol.features.offlineevents

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renvatro.android.vigicontrol.R
import com.renvatro.android.vigicontrol.helper.strings.DateUtils
import com.renvatro.android.vigicontrol.model.buffer.BufferEvent

/**
 * [RecyclerView.Adapter] that can display a [BufferEvent].
 */
class MyOfflineEventsRecyclerViewAdapter(
    private val values: List<BufferEvent>
) : RecyclerView.Adapter<MyOfflineEventsRecyclerViewAdapter.ViewHolder>() {

    /**
     * Assigned in onCreateViewHolder; RecyclerView creates a holder before it binds one, so
     * getStatus always finds it set.
     */
    lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.fragment_item, parent, false)
        ).also { context = parent.context }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val event = values[position]
        holder.myTimestamp.text = DateUtils.epochToFormatDate(event.timestamp)
        holder.mytitle.text = event.detail
        holder.myStatus.text = getStatus(event.state)
    }

    /**
     * Maps the stored state code to its localized label by exact string match; any other code,
     * such as a different spelling or case, gives an empty status text.
     */
    private fun getStatus(state: String): String {
        return when (state) {
            "STANDBY" -> {
                context.getString(R.string.standby)
            }
            "SENDED" -> {
                context.getString(R.string.sended)
            }
            "IN_PROGRESS" -> {
                context.getString(R.string.in_progress)
            }
            else -> {
                ""
            }
        }
    }

    override fun getItemCount(): Int = values.size

    /**
     * Looks up the three TextViews once per inflated row, so each bind only sets their text.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val myTimestamp: TextView = view.findViewById(R.id.timestamp)
        val mytitle: TextView = view.findViewById(R.id.title)
        val myStatus: TextView = view.findViewById(R.id.status)

        /**
         * Adds the current title to the default description, which makes a holder identifiable in
         * logs.
         */
        override fun toString(): String {
            return super.toString() + " '" + mytitle.text + "'"
        }
    }

}
