/*
 * Shows a list of rounds fetched from the checkpoint service, and falls back to a copy cached in
 * shared preferences when the request fails or the server answers with an error. onCreate reads
 * the column count and settings flag stored by newInstance. onCreateView picks the request by
 * whether a second user is set, wires the adapter and starts the fetch. The response callbacks
 * feed parsed JSON into updateList, which filters rounds to the current user, optionally sorts and
 * groups them under header rows, hands them to the adapter and scrolls. The host activity must
 * implement OnListFragmentInteractionListener, which also drives the progress indicator.
 */
package com.renvatro.android.vigicontrol.features.roundmap

import android.content.Context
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
import com.renvatro.android.vigicontrol.features.roundmap.model.Ronda
import com.renvatro.android.vigicontrol.networking.retrofit.CheckpointService
import com.renvatro.android.vigicontrol.networking.retrofit.RetrofitClient
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesManager
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository
import com.renvatro.android.vigicontrol.utils.Constants
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Collections

class RoundListFragment : Fragment() {

    /**
     * Read from ARG_COLUMN_COUNT; a value of 1 or less gives a linear list, and anything above 1
     * gives a grid with that many columns, e.g. 2 gives two columns.
     */
    private var columnCount = 1
    private var listener: OnListFragmentInteractionListener? = null
    private val TOLERANCE = 30
    /**
     * Kept as a string, and only the exact text "true" switches updateList into settings mode; a
     * missing argument becomes the text "null" through toString, which counts as not from
     * settings.
     */
    private var isFromSettings = "false"

    /**
     * Built anew in each onCreateView, because a Retrofit Call can be enqueued only once;
     * onDestroyView cancels it so late callbacks return early.
     */
    private lateinit var callMyRoutes: Call<ResponseBody>
    private lateinit var myAdapter: MyRoundRecyclerViewAdapter
    /**
     * Filled by updateList; in grouped mode it is replaced by a new list with header rows placed
     * between the rounds.
     */
    private var rondaList: ArrayList<Ronda> = arrayListOf()
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments the defaults stay: one column and not from settings.
        arguments?.let {
            columnCount = it.getInt(ARG_COLUMN_COUNT)
            isFromSettings = it.getString(ARG_FROM_SETTINGS).toString()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_round_list, container, false)
        val service = RetrofitClient.getClient().create(CheckpointService::class.java)

        //Api Service

        if (RenvaTroApplication.getAppContext().user_2 != null) {
            // When a second user is set, the superior rounds are requested, filtered only by
            // account id.
            callMyRoutes = service.getSuperiorRounds("[{\"property\":\"cuentaId\",\"value\":${RenvaTroApplication.getAppContext().accountId}}]")
        } else {
            // Otherwise route programs are requested, filtered by account id and by the id of the
            // first login, with the current time in milliseconds passed as the second argument.
            callMyRoutes = service.getRoutesPrograms("[{\"property\":\"cuentaId\",\"value\":${RenvaTroApplication.getAppContext().accountId}},{\"property\":\"userId:ININT\",\"value\":\"${RenvaTroApplication.getAppContext().userLogins[0].id},0\"}]",System.currentTimeMillis().toString())
        }
        // Set the adapter
        myAdapter = MyRoundRecyclerViewAdapter(
            listener
        )
        // Only a RecyclerView root gets a layout manager and starts the fetch; with any other
        // layout, recyclerView stays unset and no request is made.
        if (view is RecyclerView) {
            with(view) {
                layoutManager = when {
                    columnCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, columnCount)
                }
                adapter = myAdapter
            }
            recyclerView = view
            getDataRoutes()
        }
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the callback interface makes attach fail with a
        // RuntimeException.
        if (context is OnListFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that callbacks arriving after detach do not reach the old host; every use
        // goes through a safe call.
        listener = null
    }

    override fun onDestroyView() {
        // The guard is needed because the call is assigned only in onCreateView; canceling makes
        // any pending callback see isCanceled and return.
        if (::callMyRoutes.isInitialized) callMyRoutes.cancel()
        super.onDestroyView()
    }

    private fun getDataRoutes(){
        // Progress is shown here and hidden on every completion path, either directly or at the
        // end of updateList.
        listener?.onProgressShow(true)
        callMyRoutes.enqueue(object : Callback<ResponseBody> {

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // Skips canceled calls and results that arrive after the fragment has left its
                // activity, since getText and the toasts need an attached context.
                if (call.isCanceled || !isAdded) return
                t.message?.let { Log.i("ManualCpFragment", it) }
                Toast.makeText(activity,getText(R.string.error_network),Toast.LENGTH_SHORT).show()
                LogRepository.addLog(t.message)
                // On a network failure, the last rows saved by a successful response are tried as
                // an offline fallback.
                val jsonData = SharedPreferencesRepository.getString(SharedPreferencesManager.Key.ROUND_LIST)
                if (jsonData.isNotEmpty()) {
                    try {
                        val jsonArray = JSONArray(jsonData)
                        Toast.makeText(activity,getText(R.string.offline),Toast.LENGTH_SHORT).show()
                        updateList(jsonArray)
                        // Returns before hiding progress, because updateList hides it itself.
                        return
                    } catch (e: Exception) {
                        Log.e("getDataRoutes", "$e")
                    }
                }
                // With no usable cache, progress is hidden and the hosting activity is closed.
                listener?.onProgressShow(false)
                activity?.finish()
            }

            override fun onResponse(call: Call<ResponseBody>, response: retrofit2.Response<ResponseBody>) {
                if (call.isCanceled || !isAdded) return
                // Only status 200 counts as success; any other code, including other 2xx codes,
                // takes the cached-list branch.
                if (response.code() == 200) {
                    val res: ResponseBody? = response.body()
                    val jsonArray = try {
                        // The body must be a JSON object with a "rows" array; anything else is
                        // logged and only hides progress, leaving the list and the cache
                        // untouched.
                        JSONObject(res?.string()).getJSONArray("rows")
                    } catch (e: Exception) {
                        Log.e("getDataRoutes", "$e")
                        listener?.onProgressShow(false)
                        return
                    }
                    // The raw rows are cached before filtering, so the offline fallback runs the
                    // same filtering again.
                    SharedPreferencesRepository.setString(jsonArray.toString(), SharedPreferencesManager.Key.ROUND_LIST)
                    updateList(jsonArray)
                } else {
                    Toast.makeText(activity,getText(R.string.error_server),Toast.LENGTH_SHORT).show()
                    // A missing or malformed cache yields null, in which case only the progress
                    // indicator is hidden.
                    val cached = try {
                        JSONArray(SharedPreferencesRepository.getString(SharedPreferencesManager.Key.ROUND_LIST))
                    } catch (e: Exception) {
                        null
                    }
                    if (cached != null) updateList(cached) else listener?.onProgressShow(false)
                }
            }
        })
    }

    /**
     * Parses each row with Gson and keeps the rounds that pass the user filter. It then either
     * groups them for a superior in settings mode or appends them directly to the adapter.
     */
    private fun updateList(jsonArray: JSONArray){
        val gson = Gson()
        for (i in 0 until jsonArray.length()) {
            val ronda = gson.fromJson(jsonArray.getJSONObject(i).toString(), Ronda::class.java)

            ronda?.let {
                // In settings mode a superior keeps every round; other users get the same
                // own-or-unassigned filter as the non-settings path.
                if (isFromSettings == "true") {
                    if (RenvaTroApplication.getAppContext().user_2.type == Constants.USER_TYPE_SUPERIOR) {
                        rondaList.add(it)
                    } else {
                        if (it.usuIid != RenvaTroApplication.getAppContext().user_2.id) {
                            if (it.usuIid.isEmpty()) {
                                rondaList.add(it)
                            } else {}
                        } else {
                            rondaList.add(it)
                        }
                    }
                } else {
                    // Keeps rounds assigned to the current user or to nobody; e.g. with user id
                    // "7", rows with usuIid "7" or "" are kept and "9" is dropped.
                    if (it.usuIid != RenvaTroApplication.getAppContext().user_2?.id) {
                        if (it.usuIid.isEmpty()) {
                            rondaList.add(it)
                        } else {}
                    } else {
                        rondaList.add(it)
                    }
                }
            }
        }
        // Grouping happens only in settings mode, for a superior, and only when there are at least
        // two rounds.
        if (isFromSettings == "true" && RenvaTroApplication.getAppContext().user_2.type == Constants.USER_TYPE_SUPERIOR && rondaList.size > 1) {
            val tempList = ArrayList<Ronda>()
            // Descending by user code; entries with an empty code sort last
            Collections.sort(rondaList, object : Comparator<Ronda> {
                override fun compare(obj1: Ronda?, obj2: Ronda?): Int {
                    if (obj1?.usuIcodigo == "" || obj2?.usuIcodigo == "") {
                        return if (obj1?.usuIcodigo == obj2?.usuIcodigo) 0 else if (obj1?.usuIcodigo == "") 1 else -1
                    } else {
                        // Codes are compared as integers, so "10" sorts above "9"; e.g. codes 9,
                        // "", 10 end up ordered 10, 9, "".
                        val code1 = obj1?.usuIcodigo?.toInt()
                        val code2 = obj2?.usuIcodigo?.toInt()
                        return if (code1 == code2) 0 else if (code1!! > code2!!) -1 else 1
                    }
                }

            })
            // Inserts a header row named after the round's usuCnombre before each run of equal
            // usuIcodigo; e.g. codes 10, 10, 9 become header, 10, 10, header, 9.
            val size = rondaList.size
            for (i in 0 until size) {
                if (i == 0 || rondaList[i].usuIcodigo != rondaList[i - 1].usuIcodigo) {
                    val ronda = Ronda()
                    ronda.usuCnombre = rondaList[i].usuCnombre
                    ronda.isHeader = true
                    tempList.add(ronda)
                }
                tempList.add(rondaList[i])
            }
            rondaList = tempList
            // Tells the adapter that the list now contains header rows.
            myAdapter.isGrouped = true
            myAdapter.addRondas(rondaList)
            recyclerView.adapter!!.notifyDataSetChanged()
            listener?.onProgressShow(false)
            recyclerView.isNestedScrollingEnabled = false
            // Scrolls back to the top one second after the data change is posted.
            recyclerView.postDelayed({
                recyclerView.smoothScrollToPosition(0)
            }, 1000)
        }else {
            // The scroll target is whatever position addRondas returns for the added rounds.
            val pos = myAdapter.addRondas(rondaList)
            recyclerView.adapter!!.notifyDataSetChanged()
            listener?.onProgressShow(false)
            recyclerView.postDelayed({
                recyclerView.smoothScrollToPosition(pos)
            }, 1000)
        }
    }

    /**
     * Implemented by the host activity; it receives item selections and shows or hides progress
     * around the request.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: Ronda)
        fun onProgressShow(show: Boolean)
    }

    companion object {
        const val ARG_COLUMN_COUNT = "column-count"
        const val ARG_FROM_SETTINGS = "isFromSettings"

        @JvmStatic
        fun newInstance(columnCount: Int,isFromSettings:String) =
            RoundListFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, columnCount)
                    putString(ARG_FROM_SETTINGS,isFromSettings)
                }
            }
    }
}
