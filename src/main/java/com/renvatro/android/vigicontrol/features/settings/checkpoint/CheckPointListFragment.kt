/*
 * Shows checkpoints taken from a JSON response string. onCreate parses the response's "rows" array
 * into a list with Gson. onCreateView wraps that same list in a CheckPointRecyclerViewAdapter,
 * laid out as a single column or as a grid. Row taps and the add button both report to the host's
 * OnListFragmentInteractionListener, which the host must implement. If the response fails to
 * parse, the list keeps the rows already read and an error toast appears.
 */
package com.renvatro.android.vigicontrol.features.settings.checkpoint

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.renvatro.android.vigicontrol.R
import com.renvatro.android.vigicontrol.model.Checkpoint

import kotlin.jvm.JvmStatic

import org.json.JSONObject

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the
 * [CheckPointListFragment.OnListFragmentInteractionListener] interface.
 */
class CheckPointListFragment : Fragment() {

// TODO: Customize parameters
private var columnCount = 1
/**
 * Set in onAttach, which runs before onCreateView, so the adapter receives the attached host.
 */
private var listener : OnListFragmentInteractionListener? = null
private var response: String? = ""
lateinit var myAdapter : CheckPointRecyclerViewAdapter
/**
 * Filled only by loadData in onCreate, and handed by reference to the adapter.
 */
private val checkpointsList: MutableList<Checkpoint> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            columnCount = it.getInt(ARG_COLUMN_COUNT)
            response = it.getString(ARG_RESPONSE)
        }
        // Parsing happens before the view exists, so the adapter is built over a list that is
        // already loaded.
        loadData(response)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_checkpoint_list, container, false)

        myAdapter =
                CheckPointRecyclerViewAdapter(
                        context!!,
                        checkpointsList,
                        listener
                )

        view.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        // A fresh Checkpoint goes through the same callback as a tapped row, so
                        // the host handles adding through the same flow.
                        listener!!.onListFragmentInteraction(Checkpoint())
                    }
                })
        // Set the adapter
        val list = view.findViewById<RecyclerView>(R.id.list)
        if (list is RecyclerView) {
            with(list) {
                // A count of 1 or less gives a vertical list; a count of 3 gives a grid of three
                // columns.
                layoutManager = when {
                    columnCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, columnCount)
                }
                adapter = myAdapter
            }
        }
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnListFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: Checkpoint)
    }

    /**
     * Expects an object with a "rows" array in which each element is one Checkpoint. Any
     * exception, such as a missing key or bad JSON, is caught and shown as a long toast. Rows
     * parsed before the failure stay in the list, and an empty array yields an empty list.
     */
    private fun loadData(json: String?) {
        try {
            val jsonObj = JSONObject(json)
            val checkpointArray = jsonObj.getJSONArray("rows")
            val gson = Gson()
            for (i in 0..checkpointArray.length() - 1) {
                val item = gson.fromJson(checkpointArray.getJSONObject(i).toString(), Checkpoint::class.java)
                checkpointsList.add(item)
            }
        } catch (ex: Exception) {
            Toast.makeText(
                    activity,
                    R.string.error_loading_checkpoints,
                    Toast.LENGTH_LONG
            ).show()
        }
    }

    companion object {

        // TODO: Customize parameter argument names
        const val ARG_COLUMN_COUNT = "column-count"
        const val ARG_RESPONSE = "response"

        // TODO: Customize parameter initialization
        @JvmStatic
        fun newInstance(columnCount: Int, response: String) =
                CheckPointListFragment().apply {
                    // Both values are read back in onCreate under the same keys.
                    arguments = Bundle().apply {
                        putInt(ARG_COLUMN_COUNT, columnCount)
                        putString(ARG_RESPONSE, response)
                    }
                }
    }
}
