/*
 * Performs a GET through a Retrofit generic service. The request can run asynchronously, with the
 * result going to an optional HttpRequestListener, or synchronously, with the result returned.
 * Both paths build the call in getCaller, which strips the Oauth_Token query parameter first. Both
 * turn a 200 body into a JSON string with Gson. Only the asynchronous call is kept in caller, so
 * cancel has an effect only after execute has run.
 */
package com.renvatro.android.vigicontrol.networking.http;

import android.util.Log;

import com.google.gson.Gson;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.helper.strings.URLUtils;
import com.renvatro.android.vigicontrol.networking.retrofit.ServiceGenerator;

import java.io.IOException;
import java.net.MalformedURLException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HttpGetRequest extends HttpRequest{
    final String TAG = "HttpGetRequest";

    Call<Object> caller = null;
    /**
     * Shared by every execute call. Only status 200 is a success. Any other status reaches the
     * listener as false with the response message, and a transport failure reaches it as false
     * with the literal "Error".
     */
    Callback genericCallback =  new Callback() {
        @Override
        public void onResponse(Call call, Response response) {

            if(response.code()==200){
                String resultString = new Gson().toJson(response.body());
                Log.d(TAG, "Respuesta servidor " + resultString);
                if(listener != null)   listener.onRequestFinished(true, resultString);

            }else{
                Log.i(TAG, "httpGetRequest error "+ response.message());
                LogRepository.addLog("httpGetRequest error  "+ response.message());
                if(listener != null) listener.onRequestFinished(false, response.message());
            }
        }

        @Override
        public void onFailure(Call call, Throwable t) {
            Log.i(TAG, "httpGetRequest error "+ t.getMessage());
            // Logs the encoded path and query of the request that was actually built, after
            // getCaller's parameter removal.
            LogRepository.addLog("httpGetRequest error  "+ t.getMessage()+
                    " in "+call.request().url().encodedPath()+"?"+call.request().url().encodedQuery());
            if(listener != null) listener.onRequestFinished(false, "Error");
        }
    };

    String url;
    public HttpGetRequest(String url) {
        this.url = url;
    }
    HttpRequestListener listener;
    public HttpGetRequest(String url,HttpRequestListener listener) {
        this.listener = listener;
        this.url = url;
    }

    public void cancel() {
        if(caller != null) caller.cancel();
    }

    public void execute() {

        caller = getCaller();
        caller.enqueue(genericCallback);
    }

    private Call<Object> getCaller() {
        String urlCleared =  url;

        try {
            urlCleared = URLUtils.removeParameterFromQuery(url, "Oauth_Token");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // Falls back to the original url when the helper throws or returns null, so a call is
        // always built.
        if(urlCleared == null) urlCleared = url;

        return ServiceGenerator.getGenericService().getJson(urlCleared);
    }

    /**
     * Blocks the calling thread on a fresh call from getCaller that is never stored in caller, so
     * cancel cannot stop it. Returns the Gson JSON of a 200 body, or null for any other status or
     * an IOException.
     */
    public String executeSync() {
        try {
            Response<Object> response = getCaller().execute();
            Gson gson = new Gson();
            if(response.code()==200){
                String resultString = gson.toJson(response.body());
                return resultString;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
