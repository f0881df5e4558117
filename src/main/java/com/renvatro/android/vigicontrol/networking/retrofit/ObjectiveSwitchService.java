/*
 * Looks up accounts by dealer through two endpoint variants, each capped at 200 results in its
 * fixed path, and assigns an account through cuentaid and SmartTrackId query values. The lookups
 * send their dealerID argument as the Oauth_Token query value. All paths lack a leading slash and
 * resolve relative to the base URL.
 */
package com.renvatro.android.vigicontrol.networking.retrofit;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ObjectiveSwitchService {

    @GET("Rest/Search/CuentaByDealerAwcc?limit=200")
    Call<JsonObject> getAccountByDealer(@Query("Oauth_Token") String dealerID,
                                        @Query("filter") String filter);

    @GET("Rest/Search/CuentaByDealer?limit=200")
    Call<JsonObject> getAccountByDealerNew(@Query("Oauth_Token") String dealerID,
                                        @Query("filter") String filter);

    @GET("Rest/Search/smarttrackasignarcuenta")
    Call<JsonObject> setAccount(@Query("cuentaid") String cuentaid,
                                @Query("SmartTrackId") String iIDWatch);

}
