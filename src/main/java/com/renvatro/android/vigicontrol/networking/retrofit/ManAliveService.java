/*
 * Two calls to the same HombreVivo handler: a GET carrying account and user ids as query values,
 * and a POST with a caller-built body. Both return untyped Object.
 */
package com.renvatro.android.vigicontrol.networking.retrofit;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ManAliveService {

    @GET("/handler/HombreVivo")
    Call<Object> getSetNextAlarm(@Query("idcuenta") String accountId, @Query("idusuario") String userId);

    @POST("/handler/HombreVivo")
    Call<Object> postsetNextAlarm(@Body RequestBody request);

}
