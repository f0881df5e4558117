/*
 * Declares one Retrofit endpoint that fetches the Google Maps key parameter as raw JSON, emitted
 * through an RxJava Observable.
 */
package com.renvatro.android.vigicontrol.networking.retrofit;

import com.google.gson.JsonObject;

import io.reactivex.Observable;

import retrofit2.http.GET;

public interface SessionService {

    @GET("/rest/search/t_parametros?filter=[{\"property\":\"par_ccodigo:IN\",\"value\":\",KEYGOOGLEMAPS\"}]")
    Observable<JsonObject> getGoogleApiKey();

}
