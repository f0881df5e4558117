/*
 * Uploads the file named by a packet's data as one multipart field through Retrofit and reports
 * the outcome to the owning PacketSender via onSendTaskFinished. execute strips the Oauth_Token
 * query parameter, builds the body with the packet's content type and enqueues the call, keeping
 * it so cancel can stop it. Success is reported only for HTTP 200, with the response body
 * serialised by Gson.
 */
package com.renvatro.android.vigicontrol.service.connectivity.impl;

import android.util.Log;

import com.google.gson.Gson;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.helper.strings.URLUtils;
import com.renvatro.android.vigicontrol.networking.retrofit.GenericService;
import com.renvatro.android.vigicontrol.networking.retrofit.ServiceGenerator;
import com.renvatro.android.vigicontrol.service.connectivity.Packet;
import com.renvatro.android.vigicontrol.service.connectivity.PacketSender;
import com.renvatro.android.vigicontrol.service.connectivity.SendTask;

import java.io.File;
import java.net.MalformedURLException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class JsonPostFileSendTask extends SendTask {
    private static final String TAG = "@+JsonPostFileSendTask";
    String url;

    /**
     * Null until execute runs, so cancel before that does nothing.
     */
    Call<Object> caller;

    public JsonPostFileSendTask(PacketSender packetSender, Packet packet, String url) {
        super(packetSender, packet);
        this.url = url;
    }

    @Override
    public void cancel() {
        if(caller != null)
            caller.cancel();
    }

    @Override
    public void execute() {
        // The packet data is taken as a file path, as FilePacket supplies.
        File file = new File(packet.getData());

        try {
            // If the URL is malformed the exception is printed, url keeps its original value with
            // any Oauth_Token, and the upload still goes ahead.
            url = URLUtils.removeParameterFromQuery(this.url, "Oauth_Token");
            Log.d(TAG, "Url: " + url + "\nContentType: " + packet.getContentType()
                    + "\nPacket: " + packet.toString() + "\ndata lenght:" + packet.getData());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        GenericService genericService = ServiceGenerator.getGenericService();

        RequestBody reqFile = RequestBody.create(MediaType.parse(packet.getContentType()), file);
        // The form field is named filename and carries only the file's own name, e.g. photo.jpg.
        MultipartBody.Part body = MultipartBody.Part.createFormData("filename", file.getName(), reqFile);

        caller = genericService.upload(url, body);
        caller.enqueue(genericCallback);
    }

    Callback genericCallback = new Callback() {
        @Override
        public void onResponse(Call call, Response response) {
            Gson json = new Gson();

            // Any other code, other 2xx included, reports failure; Retrofit leaves body() null for
            // non-2xx replies, so Gson then sends the text null.
            if (response.code() == 200) {
                Log.d(TAG, "Respuesta servidor " + response);

                packetSender.onSendTaskFinished(true, json.toJson(response.body()));
            } else {
                packetSender.onSendTaskFinished(false, json.toJson(response.body()));
                Log.i(TAG, "error al enviar archivo " + url);
                LogRepository.addLog("error al enviar archivo " + response.message());
            }
        }

        @Override
        public void onFailure(Call call, Throwable t) {
            // A cancelled call ends silently, so the sender gets no finish callback after cancel.
            if (call.isCanceled()) return;
            Log.i(TAG, "error al enviar archivo " + url);
            LogRepository.addLog("error al enviar archivo " + t.getMessage());
            packetSender.onSendTaskFinished(false, t.getMessage());
        }
    };
}
