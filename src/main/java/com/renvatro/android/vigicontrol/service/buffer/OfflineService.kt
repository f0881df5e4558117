package com.renvatro.android.vigicontrol.service.buffer

import java.io.IOException
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

interface OfflineService
{
    @Throws(IOException::class)
    fun sendForm(body: String): Response<ResponseBody>

    fun sendFormAsync(body: String, serviceCallback: ServiceCallback)

    // Checks the body text, so a 2xx response can still count as failed.
    fun isValidResponse(response: String): Boolean
}

/**
 * Hands each outcome to this callback after [before] has run, so a shared callback can first be
 * given the state of the call that answers (for example that call's own ServiceCallback).
 */
fun <T> Callback<T>.after(before: () -> Unit): Callback<T> = object : Callback<T> {
    override fun onResponse(call: Call<T>, response: Response<T>) {
        before()
        this@after.onResponse(call, response)
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        before()
        this@after.onFailure(call, t)
    }
}
