/*
 * Fetches one account's checkpoints from the checkpoint service and shows them in a list, nearest
 * first by distance from the last known location. onCreateView inflates the list, builds the
 * service, binds an adapter to the shared checkpointList and starts getDataCheckPoints. Its
 * asynchronous callback caches a successful response in shared preferences and falls back to that
 * cache when the network fails. setDataResult removes duplicates, measures distances, sorts and
 * trims the rows, then refills checkpointList in place, because the adapter reads that same list.
 * The host receives progress and long-press callbacks through OnListFragmentInteractionListener.
 */
package com.renvatro.android.vigicontrol.features.dialogs.ui.manualcp

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.renvatro.android.vigicontrol.R
import com.renvatro.android.vigicontrol.application.RenvaTroApplication
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository
import com.renvatro.android.vigicontrol.model.CheckPointResponse
import com.renvatro.android.vigicontrol.model.Checkpoint
import com.renvatro.android.vigicontrol.networking.retrofit.CheckpointService
import com.renvatro.android.vigicontrol.networking.retrofit.RetrofitClient
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesManager
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A fragment representing a list of Items.
 * Hosts that implement [ManualCPFragment.OnListFragmentInteractionListener]
 * receive its callbacks.
 */
class ManualCPFragment : Fragment() {

    /**
     * Read from the arguments in onCreate: a value of 1 or less gives a single-column list and
     * anything larger gives a grid with that many columns.
     */
    private var columnCount = 1

    /**
     * Set in onAttach and cleared in onDetach, so the safe calls skip any callback that arrives
     * after the fragment is detached.
     */
    private var listener: OnListFragmentInteractionListener? = null

    private lateinit var checkpointService: CheckpointService
    private var callRoutes: Call<ResponseBody>? = null
    private var callCp: Call<CheckPointResponse>? = null
    /**
     * The adapter receives this same instance, so it is only cleared and refilled, never replaced,
     * and the adapter then sees the new rows.
     */
    private val checkpointList: MutableList<Checkpoint> = mutableListOf()
    /**
     * When the application has no location, this holds a Location with provider "local";
     * setDataResult treats that provider as having no real fix and computes no distances.
     */
    var lastLocation: Location?
    private var isUnlimited = false

    init {
        lastLocation = if(RenvaTroApplication.getAppContext().lastLocation == null) Location("local") else RenvaTroApplication.getAppContext().lastLocation
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getInt returns 0 when the key is missing, and that still selects the linear layout.
            columnCount = it.getInt(ARG_COLUMN_COUNT)
            isUnlimited = it.getBoolean(ARG_COLUMN_UNLIMITED)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_manualcp_list, container, false)
        val list = view.findViewById<RecyclerView>(R.id.list)
        checkpointService = RetrofitClient.getClient().create(CheckpointService::class.java)

        // The JSON filter restricts routes to the current account id, which is inserted without
        // quotes.
        val filter: String = "[{\"property\":\"cuentaId\",\"value\":" + RenvaTroApplication.getAppContext().accountId + "}]"
        callRoutes = checkpointService.getRoutes(filter, System.currentTimeMillis().toString())

        // Set the adapter
        if (list is RecyclerView) {
            with(list) {
                layoutManager = when {
                    columnCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, columnCount)
                }
                adapter = MyManualCPRecyclerViewAdapter(checkpointList, listener)
            }
        }
        // The progress indicator stays visible until either network callback hides it.
        listener?.onProgressShow(true)

        val userId = RenvaTroApplication.getAppContext().accountId
        getDataCheckPoints(list, userId)

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener gets a do-nothing object, so the rest of the
        // fragment can call it either way.
        listener =  when (context) {
            is OnListFragmentInteractionListener -> {
                context
            }
            else -> {
                object : OnListFragmentInteractionListener {
                    override fun onListFragmentInteraction(item: Checkpoint?) { }
                    override fun onProgressShow(show: Boolean) { }
                }
            }
        }

    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private fun getDataCheckPoints(recyclerView: RecyclerView, ids: String) {
        // Filters on checkpoint type 2 and on the given account id, which is quoted as a string
        // here.
        val filter = "[{\"property\":\"chp_nTipo\",\"value\":2},{\"property\":\"chp_iCuenta\",\"value\":\"$ids\"}]"

        callCp = if (isUnlimited) {
            checkpointService.getCheckPointsLimits(filter, System.currentTimeMillis().toString(), "999")
        } else {
            checkpointService.getCheckPoints(filter, System.currentTimeMillis().toString())
        }
        callCp?.enqueue(object : Callback<CheckPointResponse> {
            override fun onFailure(call: Call<CheckPointResponse>, t: Throwable) {
                // A failure with no message skips the log and the toast, but it still hides the
                // progress indicator and tries the cache.
                if (t.message != null) {
                    Log.i(TAG, t.message!!)
                    LogRepository.addLog(t.message)
                    if (activity != null)
                        Toast.makeText(activity, getString(R.string.error_network), Toast.LENGTH_SHORT).show()
                }
                listener?.onProgressShow(false)

                // Fall back to the last cached checkpoint list
                val result = SharedPreferencesRepository.getString(SharedPreferencesManager.Key.CHECKPOINT_LIST_MANUAL)
                // Gson returns null for a null or empty string, so a missing cache reaches the
                // else branch below.
                val resultData = Gson().fromJson(result, CheckPointResponse::class.java)
                if (resultData != null) {
                    if (activity != null)
                        Toast.makeText(activity, getString(R.string.offline), Toast.LENGTH_SHORT).show()
                    setDataResult(resultData, recyclerView)
                } else {
                    // With no cached list to show, the host activity is closed.
                    activity?.finish()
                }
            }

            override fun onResponse(
                call: Call<CheckPointResponse>,
                response: Response<CheckPointResponse>
            ) {
                listener?.onProgressShow(false)
                if (response.isSuccessful) {
                    val checkPointResponse = response.body()
                    // A successful response with an empty body changes nothing, though the
                    // progress indicator is already hidden.
                    if (checkPointResponse != null) {
                        // The cache is written before the rows are shown, so a later network
                        // failure can display this same list offline.
                        SharedPreferencesRepository.setString(Gson().toJson(checkPointResponse), SharedPreferencesManager.Key.CHECKPOINT_LIST_MANUAL)
                        setDataResult(checkPointResponse, recyclerView)
                    }
                } else {
                    if (activity != null)
                        Toast.makeText(activity, getString(R.string.error_server), Toast.LENGTH_SHORT).show()
                    // A non-2xx response shows a server error and closes the activity without
                    // trying the cache.
                    activity?.finish()
                }
            }

        })
    }

    private fun setDataResult(zones: CheckPointResponse, recyclerView: RecyclerView) {
        // When success is false, the list already on screen is left as it is.
        if(zones.success){
            // Calculate Distance
            zones.rows
            val data: MutableList<Checkpoint> = mutableListOf()
            // distinctBy keeps the first row for each chpIdKey and drops later duplicates.
            data.addAll(zones.rows.distinctBy {it.chpIdKey})
            data.forEach { cp ->
                if(lastLocation != null && !lastLocation!!.provider!!.contentEquals("local")){
                    cp.setDistance(lastLocation)
                }
            }
            if (data.size > 1)
                // Sorts ascending, so for example distances 300, 50 and 1200 are shown as 50, 300,
                // 1200.
                data.sortBy { it.distance }

            checkpointList.clear()
            // For example, with 8 unique rows in limited mode only the 5 nearest are copied;
            // unlimited mode copies all 8.
            if (!isUnlimited && data.size > 5) {
                checkpointList.addAll(data.subList(0, 5))
            } else {
                checkpointList.addAll(data)
            }

            // A full refresh is used because every row may have changed.
            recyclerView.adapter!!.notifyDataSetChanged()
        }
    }


    /**
     * Lets the host be notified of interactions in this fragment.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: Checkpoint?)
        /**
         * Called with true when loading starts and with false when either callback finishes.
         */
        fun onProgressShow(show: Boolean)
    }

    companion object {

        const val ARG_COLUMN_COUNT = "column-count"

        const val ARG_COLUMN_UNLIMITED = "ARG_COLUMN_UNLIMITED"

        const val TAG = "ManualCpFragment"

        /**
         * Both values are stored in the arguments Bundle, so they are kept when the fragment is
         * recreated and are read again in onCreate.
         */
        @JvmStatic
        fun newInstance(columnCount: Int, isUnlimited: Boolean) =
            ManualCPFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, columnCount)
                    putBoolean(ARG_COLUMN_UNLIMITED, isUnlimited)
                }
            }
    }
}
