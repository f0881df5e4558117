/*
 * Posts a packet's data as a Retrofit request and reports the outcome to the packet sender. Before
 * sending, it removes the Oauth_Token query parameter from the URL. execute builds the body from
 * the packet's content type and data, stores the Call so cancel can stop it, and enqueues it with
 * genericCallback. A 200 reply passes true and the body as JSON. Any other code passes false, as
 * does a failure on a call that was not cancelled, which passes the throwable's message.
 */
package com.renvatro.android.vigicontrol.service.connectivity.impl

import android.util.Log

import com.google.gson.Gson
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository
import com.renvatro.android.vigicontrol.helper.strings.URLUtils
import com.renvatro.android.vigicontrol.networking.retrofit.ServiceGenerator
import com.renvatro.android.vigicontrol.service.connectivity.Packet
import com.renvatro.android.vigicontrol.service.connectivity.PacketSender
import com.renvatro.android.vigicontrol.service.connectivity.SendTask

import java.net.MalformedURLException

import okhttp3.MediaType
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class JsonPostSendTask(packetSender: PacketSender, packet: Packet?, var url: String) : SendTask(packetSender, packet) {
    /**
     * Kept so cancel can stop the request; it is null until execute runs, so cancelling earlier
     * does nothing.
     */
    var caller: Call<Any>? = null

    override fun execute() {
        var finalUrl = url
        try {
            // If the URL cannot be parsed, the exception is only printed and finalUrl keeps the
            // URL as given.
            finalUrl = URLUtils.removeParameterFromQuery(url, "Oauth_Token")
        }catch (e: MalformedURLException){
            e.printStackTrace()
        }
        // Log the URL without the OAuth token
        Log.i(TAG, finalUrl)
        val service = ServiceGenerator.getGenericService()
        val type = MediaType.parse(URLUtils.cleanType(packet.getContentType()) )
        caller = service.postJson(finalUrl, RequestBody.create(type, packet.getData()))
        caller!!.enqueue(genericCallback)
        Log.i(TAG, packet.getData())
    }

    public override fun cancel() {

        caller?.cancel()

    }

    var genericCallback: Callback<Any> = object : Callback<Any> {
        override fun onResponse(call: Call<Any>, response: Response<Any>) {

            val gson = Gson()

            // Only exactly 200 counts as success, so a 201 or 204 reply is reported to the sender
            // as false along with its body.
            if (response.code() == 200) {
                Log.d(TAG, "Respuesta servidor $response")
                packetSender.onSendTaskFinished(true, gson.toJson(response.body()))
            } else {
                packetSender.onSendTaskFinished(false, gson.toJson(response.body()))
                Log.i(TAG, "Error " + response.errorBody())
            }
        }

        // A cancelled call reports nothing. Otherwise the message falls back to fixed text when the
        // throwable has none, so a non-null string always reaches the sender.
        override fun onFailure(call: Call<Any>, t: Throwable) {
            if (call.isCanceled) return
            Log.i(TAG, t.message ?: "Ocurrió un error")
            LogRepository.addLog(t.message ?: "Ocurrió un error")
            packetSender.onSendTaskFinished(false, t.message ?: "Ocurrió un error")
        }
    }

    companion object {
        private const val TAG = "@+JsonPostSendTask"
    }
}
