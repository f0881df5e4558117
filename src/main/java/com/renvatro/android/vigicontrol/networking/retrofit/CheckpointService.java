/*
 * Declares Retrofit endpoints for route programs, routes and checkpoints, plus zone updates and
 * file upload. Most searches take a filter and an _dc query string, and the Limits variants add a
 * limit value. Results arrive either as a raw ResponseBody that the caller parses, or as a
 * CheckPointResponse built by the client's Gson converter.
 */
package com.renvatro.android.vigicontrol.networking.retrofit;

import com.renvatro.android.vigicontrol.model.CheckPointResponse;
import com.renvatro.android.vigicontrol.model.CheckpointUpdate;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CheckpointService {

    @GET ("/Rest/search/VC_Route_Programs")
    Call<ResponseBody> getRoutesPrograms(@Query("filter") String filter, @Query("_dc") String date);

    @GET ("/Rest/search/VC_Route")
    Call<ResponseBody> getRoutes(@Query("filter") String filter, @Query("_dc") String date);

    @GET("/Rest/search/t_checkpoints_VC")
    Call<CheckPointResponse> getCheckPoints(@Query("filter") String filter, @Query("_dc") String date);

    /**
     * Same path as getRoutesPrograms but sends only the filter, without _dc.
     */
    @GET("/Rest/search/VC_Route_Programs")
    Call<ResponseBody> getSuperiorRounds(@Query("filter") String filter);

    @GET("/Rest/search/VC_Route_Checkpoints")
    Call<CheckPointResponse> getManualCp(@Query("filter") String filter, @Query("_dc") String date);

    @GET("/Rest/search/VC_Route_Checkpoints")
    Call<CheckPointResponse> getManualCpLimits(@Query("filter") String filter, @Query("_dc") String date, @Query("limit") String limit);

    @GET("/Rest/search/t_checkpoints_VC")
    Call<CheckPointResponse> getCheckPointsLimits(@Query("filter") String filter, @Query("_dc") String date, @Query("limit") String limit);

    /**
     * Serializes the CheckpointUpdate as the JSON body and PUTs it to the zone named by id.
     */
    @PUT("/Rest/Zona/{id}")
    Call<ResponseBody> updateCheckpoint(@Body CheckpointUpdate update, @Path("id") String id);

    /**
     * The search value is fixed in the path. The body, including its media type, is built by the
     * caller.
     */
    @POST("/rest/upload/new?search=renvatroMiscFile")
    Call<ResponseBody> uploadImage(@Body RequestBody body);
}
