/*
 * Inbox message endpoints, each returning an RxJava Observable of raw JsonObject and each taking
 * _dc as a long. The two fetches take a filter, and the smartpanic listing fixes limit=1000 in its
 * path. markMessageAsRead PUTs a MessageEntity to the message id.
 */
package com.renvatro.android.vigicontrol.networking.retrofit;

import com.google.gson.JsonObject;
import com.renvatro.android.vigicontrol.features.inbox.entity.MessageEntity;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface MessageService {

    @GET("rest/search/message")
    Observable<JsonObject> getInboxMessages(@Query("filter") String filter, @Query("_dc") long date);

    @GET("rest/smartpanic/?limit=1000")
    Observable<JsonObject> getUserIdInboxMessages(@Query("filter") String filter, @Query("_dc") long date);

    @PUT("rest/message/{id}")
    Observable<JsonObject> markMessageAsRead(@Path("id") String IdMessage, @Body MessageEntity messageBody,
                                             @Query("_dc") long date);

}
