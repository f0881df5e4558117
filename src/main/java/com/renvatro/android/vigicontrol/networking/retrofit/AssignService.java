/*
 * Declares Retrofit endpoints for keys, the historical event report, phone contacts and mobile
 * assignments. Lookups pass a filter query string, except the event report, which sends origins,
 * accounts, date ordering and sort. The PUT sends an AssignCrud body to the assignment id in the
 * path. The first three return Call objects holding raw JsonObject results, the last two RxJava
 * Observables.
 */
package com.renvatro.android.vigicontrol.networking.retrofit;

import com.google.gson.JsonObject;
import com.renvatro.android.vigicontrol.features.assign.domain.model.Assign;
import com.renvatro.android.vigicontrol.features.assign.domain.model.AssignCrud;

import io.reactivex.Observable;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface AssignService {

    @GET("rest/m_llaves")
    Call<JsonObject> getAssignsKeys(@Query("filter") String filter);

    @GET("/Rest/Search/ReporteHistorico")
    Call<JsonObject> getLastEvents(@Query("Origenes") String origenes, @Query("Cuentas") String accounts,
                                   @Query("OrdenarFecha") String date, @Query("sort") String sort);

    @GET("/Rest/telefono/")
    Call<JsonObject> getContacts(@Query("filter") String filter);

    @GET("rest/search/m_asignacion_movil")
    Observable<JsonObject> getAssigns(@Query("filter") String filter);

    @PUT("rest/m_asignacion_movil/{id}")
    Observable<Assign> changeAssignState(@Body AssignCrud assignCrud, @Path("id") String id);

}
