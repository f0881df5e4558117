/*
 * Declares login endpoints: the user list by filter, smarttrackuserlogin either as a GET carrying
 * user, imei and clave query values or as a POST with a prepared body, and the login config fetch.
 * Both smarttrackuserlogin forms return AuthResponse. The config path contains
 * "rest/smarttrack/login", which the addToken interceptor in RetrofitClient answers with the login
 * token instead of the user token.
 */
package com.renvatro.android.vigicontrol.networking.retrofit;

import com.renvatro.android.vigicontrol.model.Login.AuthResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface LoginServiceRF {
    @GET("/Rest/Usuario/")
    Call<Object> getUserList(@Query("filter") String filter);

    @GET("/rest/search/smarttrackuserlogin")
    Call<AuthResponse> getLoginWithCredentials(@Query("user") String userLoginName,
                                               @Query("imei") String imei,
                                               @Query("clave") String claveEncriptada);

    @POST("/rest/search/smarttrackuserlogin")
    Call<AuthResponse> postLoginWithCredentials(@Body RequestBody request);

    @GET("/rest/smarttrack/login")
    Call<Object> getLoginConfig(@Query("Json") String json);
}
