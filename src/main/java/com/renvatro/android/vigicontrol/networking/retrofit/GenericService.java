/*
 * Reaches arbitrary URLs: @Url replaces the relative path with the full string passed in. Results
 * come back as untyped Object, which Gson fills with maps, lists and primitives. There are three
 * methods: GET, POST with a raw body, and a multipart upload of one file part.
 */
package com.renvatro.android.vigicontrol.networking.retrofit;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

public interface GenericService {

    @GET
    Call<Object> getJson(@Url String url);

    @POST
    Call<Object> postJson(@Url String url, @Body RequestBody body);

    @Multipart
    @POST
    Call<Object> upload(@Url String url, @Part MultipartBody.Part file);

}
