/*
 * Two helpers around the system connectivity service. One subscribes a receiver to
 * connectivity-change broadcasts; the other turns the current active network into a readable
 * status text.
 */
package com.renvatro.android.vigicontrol.helper.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import androidx.core.content.ContextCompat

object NetworkUtil {

    /**
     * Registers the receiver for connectivity changes (android.net.conn.CONNECTIVITY_CHANGE).
     */
    @Suppress("DEPRECATION")
    fun registerConnectivityReceiver(context: Context, receiver: BroadcastReceiver) {
        // ContextCompat applies the not-exported flag on every platform level, so other apps
        // cannot deliver broadcasts to this receiver.
        ContextCompat.registerReceiver(
            context, receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Names the active network: "Wifi enabled", "Mobile data enabled" or "Not connected to Internet".
     */
    @Suppress("DEPRECATION")
    fun getConnectivityStatusString(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        // No active network at all counts as not connected.
        if (info == null || !info.isConnected) {
            return "Not connected to Internet"
        }
        // Any other transport type, for example Ethernet, gives just "Connected".
        return when (info.type) {
            ConnectivityManager.TYPE_WIFI -> "Wifi enabled"
            ConnectivityManager.TYPE_MOBILE -> "Mobile data enabled"
            else -> "Connected"
        }
    }
}
