/*
 * Lists events that are not yet sent by accepting both "STANDBY" and "IN_PROGRESS". An event being
 * sent therefore stays on this tab until its state changes.
 */
package com.renvatro.android.vigicontrol.features.offlineevents

import android.os.Bundle
import com.renvatro.android.vigicontrol.model.buffer.BufferEvent

/**
 * A fragment representing a list of Items.
 */
class OfflineEventsStandbyFragment : OfflineEventsFragment() {

    override fun validState(bufferEvent: BufferEvent): Boolean {
        return bufferEvent.state == "STANDBY" || bufferEvent.state == "IN_PROGRESS"
    }

    companion object {

        const val ARG_COLUMN_COUNT = "column-count"

        /**
         * Puts the column count into the arguments bundle, which the system keeps when it
         * recreates the fragment.
         */
        @JvmStatic
        fun newInstance(columnCount: Int) =
            OfflineEventsStandbyFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, columnCount)
                }
            }
    }
}
