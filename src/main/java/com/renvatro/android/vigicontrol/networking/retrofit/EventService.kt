/*
 * Declares two Retrofit POST endpoints, one for events and one for tracks; each takes a raw
 * RequestBody and returns a Call that yields the unparsed ResponseBody.
 */
package com.renvatro.android.vigicontrol.networking.retrofit

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface EventService{

    @POST("/handler/VigiControlAlarmHandler")
    fun sendEvent(@Body body : RequestBody): Call<ResponseBody>

    @POST("/Rest/p_posicionesSP/")
    fun sendTrack(@Body body : RequestBody): Call<ResponseBody>


}
