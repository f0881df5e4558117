/*
 * Logs each connectivity broadcast and, unless it reports no connectivity, resends the offline
 * event buffer from the application's event database in the background.
 */
package com.renvatro.android.vigicontrol.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.util.Log
import com.renvatro.android.vigicontrol.application.RenvaTroApplication
import com.renvatro.android.vigicontrol.helper.network.NetworkUtil
import com.renvatro.android.vigicontrol.service.buffer.EventOfflineOrchestrator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NetworkChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d("NetworkChangeReceiver", "Status " + NetworkUtil.getConnectivityStatusString(context!!))
        // The network is back: resend the events buffered offline.
        if (intent?.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) != true) {
            // A fresh IO-dispatcher scope runs the send, so onReceive returns without waiting for
            // it.
            CoroutineScope(Dispatchers.IO).launch {
                EventOfflineOrchestrator.sendOfflineEvents(RenvaTroApplication.getAppContext().dbEvent)
            }
        }
    }

}
