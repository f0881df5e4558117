/*
 * Lists buffered events from the database, keeping only those the subclass accepts in validState.
 * onCreateView sets up the RecyclerView with an adapter over the current list, which is empty at
 * first. onViewCreated then observes all events, filters each emission and installs a fresh
 * adapter with the result. The observer is tied to the view lifecycle, so updates stop once the
 * view is destroyed.
 */
package com.renvatro.android.vigicontrol.features.offlineevents

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvatro.android.vigicontrol.R
import com.renvatro.android.vigicontrol.application.RenvaTroApplication
import com.renvatro.android.vigicontrol.model.buffer.BufferEvent

/**
 * A fragment representing a list of Items.
 */
abstract class OfflineEventsFragment: Fragment() {

    /**
     * With 1 or less the list is a vertical linear layout; with 3, for example, it becomes a
     * three-column grid.
     */
    private var columnCount = 1
    private lateinit var recyclerView: RecyclerView
    private var list: List<BufferEvent> = listOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_item_list, container, false)

        // Set the adapter
        if (view is RecyclerView) {
            with(view) {
                // Kept so the observer can swap adapters; it is only assigned when the inflated
                // root is a RecyclerView.
                recyclerView = view
                layoutManager = when {
                    columnCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, columnCount)
                }
                adapter = MyOfflineEventsRecyclerViewAdapter(list)
            }
        }
        return view
    }

    /**
     * Decides whether a single event belongs on this tab; it runs once per event on every database
     * emission.
     */
    abstract fun validState(bufferEvent: BufferEvent): Boolean

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        RenvaTroApplication.getAppContext().getDbEvent().eventDao().getAllEventsAsync().observe(viewLifecycleOwner) {
            list = it.filter { bufferEvent ->
                validState(bufferEvent)
            }
            // Each emission gets a new adapter built over the filtered list, because the adapter
            // keeps the list it was given.
            recyclerView.adapter = MyOfflineEventsRecyclerViewAdapter(list)
            recyclerView.adapter!!.notifyDataSetChanged()
        }
    }

}
