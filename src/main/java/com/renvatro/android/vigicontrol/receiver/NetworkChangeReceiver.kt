package com.renvatro.android.vigicontrol.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.renvatro.android.vigicontrol.helper.network.NetworkUtil

class NetworkChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // The context!! throws if the receiver is called with a null context.
        Log.d("NetworkChangeReceiver", "Status " + NetworkUtil.getConnectivityStatusString(context!!))
    }

}
