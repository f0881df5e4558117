/*
 * Stands in as an OfflineService that sends nothing: every response is accepted as valid, and the
 * async send returns without calling back.
 */
package com.renvatro.android.vigicontrol.service.buffer.imp

import com.renvatro.android.vigicontrol.service.buffer.OfflineService
import com.renvatro.android.vigicontrol.service.buffer.ServiceCallback

import java.io.IOException

import okhttp3.ResponseBody

import retrofit2.Response

class EmptyServiceImp : OfflineService {

    companion object {
        val TAG = "EmptyServiceImp"
    }

    var serviceCallback: ServiceCallback? = null

    override fun isValidResponse(response: String): Boolean {
        return true
    }

    override fun sendForm(body: String): Response<ResponseBody> {
        // Every blocking send fails here, so callers must handle this IOException.
        throw IOException("sendForm no implemented")
    }

    override fun sendFormAsync(body: String, serviceCallback: ServiceCallback) {}
}
