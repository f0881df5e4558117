package com.renvatro.android.vigicontrol.service.buffer

import java.io.IOException
import okhttp3.ResponseBody
import retrofit2.Response

interface OfflineService
{
    @Throws(IOException::class)
    fun sendForm(body: String): Response<ResponseBody>

    fun sendFormAsync(body: String, serviceCallback: ServiceCallback)

    // Checks the body text, so a 2xx response can still count as failed.
    fun isValidResponse(response: String): Boolean
}
