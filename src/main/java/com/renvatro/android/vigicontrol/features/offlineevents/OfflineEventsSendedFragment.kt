/*
 * Lists only events whose state is exactly "SENDED", the sent tab of the offline events screen.
 * newInstance stores the column count in the fragment arguments under ARG_COLUMN_COUNT.
 */
package com.renvatro.android.vigicontrol.features.offlineevents

import android.os.Bundle
import com.renvatro.android.vigicontrol.model.buffer.BufferEvent

/**
 * A fragment representing a list of Items.
 */
class OfflineEventsSendedFragment : OfflineEventsFragment() {

    override fun validState(bufferEvent: BufferEvent): Boolean {
        return bufferEvent.state == "SENDED"
    }

    companion object {

        const val ARG_COLUMN_COUNT = "column-count"

        @JvmStatic
        fun newInstance(columnCount: Int) =
            OfflineEventsSendedFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, columnCount)
                }
            }
    }
}
