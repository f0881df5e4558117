/*
 * Posts event forms to the server through the Retrofit EventService, either blocking or queued.
 * sendForm returns the raw response for the caller to judge with isValidResponse. sendFormAsync
 * stores the caller's ServiceCallback in a field, and the shared eventCallback reads that field
 * when the answer arrives, turning HTTP results into onSuccess or onFailure.
 */
package com.renvatro.android.vigicontrol.service.buffer.imp

import android.util.Log

import com.google.gson.Gson
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository
import com.renvatro.android.vigicontrol.networking.retrofit.EventService
import com.renvatro.android.vigicontrol.networking.retrofit.RetrofitClient
import com.renvatro.android.vigicontrol.service.buffer.OfflineService
import com.renvatro.android.vigicontrol.service.buffer.ServiceCallback
import com.renvatro.android.vigicontrol.service.buffer.after

import java.io.IOException

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EventOfflineServiceImp : OfflineService {

    companion object {
        val TAG = "EventServiceImp"
    }

    var serviceCallback: ServiceCallback? = null

    val eventService = RetrofitClient.getClient().create(EventService::class.java)

    /**
     * True only for a JSON object whose Result is exactly Ok: {"Result":"Ok"} passes, while
     * {"Result":"ok"}, a missing key or unparsable text gives false, and the last case is logged.
     */
    override fun isValidResponse(response: String): Boolean {
        var isValid = false
        try {
            val jObject = JSONObject(response)
            if (jObject.has("Result")) {
                val status = jObject.getString("Result")
                if (status.contentEquals("Ok")) {
                    isValid = true
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error al procesar respuesta: ${e.message}")
        }
        return isValid
    }

    @Throws(IOException::class)
    override fun sendForm(body: String): Response<ResponseBody> {
        // Bodies go out as form-urlencoded text exactly as given, so callers must pass already
        // encoded key=value pairs.
        val requestBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"), body)
        val call = eventService.sendEvent(requestBody)
        return call!!.execute()
    }

    override fun sendFormAsync(body: String, serviceCallback: ServiceCallback) {
        this.serviceCallback = serviceCallback
        val requestBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"), body)
        val call = eventService.sendEvent(requestBody)
        // The instance is shared, so each answer first puts back the callback of its own call.
        call!!.enqueue(eventCallback.after { this.serviceCallback = serviceCallback })
    }

    /**
     * One listener serves every queued call and reports to whatever serviceCallback holds when the
     * answer lands.
     */
    var eventCallback: Callback<ResponseBody> = object : Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            // Only status 200 is success; a 201, for example, goes to onFailure as "Error 201 al
            // actualizar evento", and a 200 with no body calls neither method.
            if (response.code() == 200) {
                val gson = Gson()
                try {
                    if (response.body() != null) {
                        serviceCallback?.onSuccess(response.body()!!.string())
                    }
                } catch (e: JSONException) {
                    serviceCallback?.onFailure(e.message!!.toString())
                    e.printStackTrace()
                }
            } else {
                serviceCallback?.onFailure("Error ${response.code()} al actualizar evento")
                Log.i(TAG, "error al enviar evento")
            }
        }

        // Reached on transport errors such as no connection; the message falls back to the
        // throwable's text when it has none.
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            Log.i("Man Alive Next", "error al descargar")
            LogRepository.addLog("MAN_ALIVE GET NEXT CONTROL FAILED, RETRYING")
            serviceCallback?.onFailure(t.message ?: t.toString())
        }
    }
}
