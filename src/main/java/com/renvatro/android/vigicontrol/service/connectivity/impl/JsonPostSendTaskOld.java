/*
 * Sends a packet's data as an HTTP POST body through the shared Retrofit service and reports the
 * result back to the owning PacketSender. execute removes the Oauth_Token query parameter from the
 * URL, builds a body from the packet's cleaned content type and data, and queues the call. The
 * callback then calls onSendTaskFinished once for that call, with success only for status 200. The
 * call is kept so cancel can stop a request that is still in flight; calling cancel before execute
 * does nothing.
 */
package com.renvatro.android.vigicontrol.service.connectivity.impl;

import android.util.Log;

import com.google.gson.Gson;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.helper.strings.URLUtils;
import com.renvatro.android.vigicontrol.networking.retrofit.ServiceGenerator;
import com.renvatro.android.vigicontrol.service.connectivity.Packet;
import com.renvatro.android.vigicontrol.service.connectivity.PacketSender;
import com.renvatro.android.vigicontrol.service.connectivity.SendTask;

import java.net.MalformedURLException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class JsonPostSendTaskOld  extends SendTask {
    private static final String TAG = "@+JsonPostSendTask";
    /**
     * Set by execute; cancel reaches the pending request through it.
     */
    Call<Object> caller ;
    String url;
    public JsonPostSendTaskOld(PacketSender packetSender, Packet packet, String url) {

        super(packetSender,packet);
        this.url = url;
    }


    @Override
    public void cancel() {
        if(caller!= null)
            caller.cancel();
    }

    @Override
    public void execute()
    {
        // Starts as the raw url, so if parsing throws MalformedURLException the request still goes
        // to the unmodified address.
        String cleanUrl = url;
        try {
            cleanUrl =  URLUtils.removeParameterFromQuery(url,"Oauth_Token");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        Log.i(TAG, cleanUrl);
        caller  =
                ServiceGenerator.getGenericService().
                        postJson(cleanUrl,
                                RequestBody.create(MediaType.parse(  URLUtils.cleanType(packet.getContentType()) ) , packet.getData()));
        caller.enqueue(genericCallback);
        Log.i(TAG, packet.getData());

    }

    /**
     * Reads packetSender from the enclosing task, so results always go to the sender given in the
     * constructor.
     */
    Callback genericCallback = new Callback() {
        @Override
        public void onResponse(Call call, Response response)
        {
            Gson gson = new Gson();

            // Only exactly 200 counts as success; 201 or 204 also go to the failure branch. For
            // non-2xx codes Retrofit leaves body() null, and Gson turns null into the text null.
            if(response.code() == 200)
            {
                Log.d(TAG, "Respuesta servidor " + response);
                packetSender.onSendTaskFinished(true, gson.toJson(response.body()));
            }
            else
            {
                packetSender.onSendTaskFinished(false, gson.toJson(response.body()));
                Log.i(TAG, "Error " + String.valueOf(response.errorBody()) );
            }

        }

        @Override
        public void onFailure(Call call, Throwable t) {
            // A Throwable may have no message, so a fixed fallback text replaces null in the log,
            // the stored log and the failure message alike.
            Log.i(TAG, t.getMessage()== null ? "Ocurrió un error" : t.getMessage()   );
            LogRepository.addLog(t.getMessage()== null ? "Ocurrió un error" : t.getMessage() );
            packetSender.onSendTaskFinished(false,t.getMessage()== null ? "Ocurrió un error" : t.getMessage() );
        }
    };


}
