/*
 * Fetches the next control time like ManAliveNextAlarm, but reports through an IManAliveNextAlarm
 * listener instead of driving a service. setListener must be called before execute, since every
 * outcome goes to the listener, including a missing account or user. A successful response clears
 * the offline preferences and passes the listener an absolute trigger time of now plus the
 * returned minutes, with no offset. Failures ask the listener to retry. The Retrofit call is kept
 * so cancel can abort it, and both callbacks drop results from a cancelled call.
 */
package com.renvatro.android.vigicontrol.service.impl.manalive;

import android.app.Service;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.networking.http.HttpGetRequest;
import com.renvatro.android.vigicontrol.networking.retrofit.ManAliveService;
import com.renvatro.android.vigicontrol.networking.retrofit.ServiceGenerator;
import com.renvatro.android.vigicontrol.utils.AppParams;

import java.net.HttpURLConnection;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ManAliveWrapperNextAlarm {

    HttpGetRequest request;
    private static final String TAG = "@_ManAliveWrapperNext";
    /**
     * Must be non-null before execute runs or any callback fires.
     */
    private IManAliveNextAlarm iInterface;
    private int minutes;

    public void setListener(IManAliveNextAlarm listener) {
        this.iInterface = listener;
    }

    private String url;

    /**
     * Set by execute; a second execute replaces it, so only the newest call can be cancelled.
     */
    private Call nextAlarmCall;

    Callback nextAlarmCallback = new Callback() {
        @Override
        public void onResponse(Call call, Response response) {
            // Discards a response that arrives after cancel, so neither a retry nor a schedule
            // follows it.
            if (call.isCanceled()) {
                return;
            }
            if (response.code() ==  HttpURLConnection.HTTP_OK) {
                Gson gson = new Gson();
                JSONObject jsonRespuesta = null;
                try {
                    // A 200 response with a null body is treated as a failure and retried.
                    if (response.body() != null) {
                        jsonRespuesta = new JSONObject(gson.toJson(response.body()));
                        // toString(4) pretty-prints with an indent of four spaces. It can throw
                        // JSONException, which leads to a retry.
                        Log.i(TAG, jsonRespuesta.toString(4));
                        LogRepository.addLog("MAN_ALIVE GET NEXT CONTROL OK: "+jsonRespuesta.toString());
                        tratarResponse(jsonRespuesta);
                    } else {
                        LogRepository.addLog("MAN_ALIVE GET NEXT CONTROL FAILED, RETRYING");
                        iInterface.retry();
                    }
                } catch (JSONException e) {
                    LogRepository.addLog("MAN_ALIVE GET NEXT CONTROL FAILED, JSONException");
                    iInterface.retry();
                    e.printStackTrace();
                }
            } else {
                Log.i("Man Alive Next", "error al descargar");
                LogRepository.addLog("MAN_ALIVE GET NEXT CONTROL FAILED, RETRYING");

                iInterface.retry();
            }
        }

        @Override
        public void onFailure(Call call, Throwable t) {
            // Retrofit reports a cancelled call through onFailure, so this check keeps cancel from
            // triggering a retry.
            if (call.isCanceled()) {
                return;
            }
            Log.i("Man Alive Next", "error al descargar");
            LogRepository.addLog("MAN_ALIVE GET NEXT CONTROL FAILED, RETRYING");

            iInterface.retry();
        }
    };

    public void execute() {
        if (RenvaTroApplication.getAppContext().getAccountId() != null && RenvaTroApplication.getAppContext().getUser_2() != null) {
            LogRepository.addLog("MAN_ALIVE GET NEXT CONTROL");
            String accountId = RenvaTroApplication.getAppContext().getAccountId();
            String usuario = RenvaTroApplication.getAppContext().getUser_2().getId();
            ManAliveService manAliveService = ServiceGenerator.getManAliveService();
            LogRepository.addLog("MAN_ALIVE GET NEXT CONTROL /handler/HombreVivo for idCuenta:"+accountId+"  idUsuario:"+usuario);
            nextAlarmCall = manAliveService.getSetNextAlarm(accountId, usuario);
            nextAlarmCall.enqueue(nextAlarmCallback);
        } else {
            // A missing account or user is reported as HTTP 404 instead of being retried.
            iInterface.onError(HttpURLConnection.HTTP_NOT_FOUND);
        }
    }

    private void tratarResponse(JSONObject jsonRespuesta) throws JSONException {
        // A missing or non-integer "tiempo" throws here, before any state is cleared.
        minutes = jsonRespuesta.getInt("tiempo");

        SharedPreferences prefs = RenvaTroApplication.getAppContext().getSharedPreferences(AppParams.MAN_ALIVE_OFFLINE_PREFERENCES_NAME, Service.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        // apply writes the change in the background, whereas ManAliveNextAlarm uses commit.
        editor.apply();

        LogRepository.addLog("MAN_ALIVE NEXT CONTROL RECEIVED " + minutes + " minutes");
        Log.i(TAG, "leido ok");
        Calendar f = Calendar.getInstance();
        // Example: a tiempo of 30 at 10:00 gives a trigger at 10:30, passed on in epoch
        // milliseconds.
        f.add(Calendar.MINUTE, minutes);

        iInterface.scheduleAlarm(f.getTimeInMillis());
    }

    /**
     * Each field is checked separately because either one may be unset when cancel runs.
     */
    public void cancel() {
        if (request != null) {
            request.cancel();
        }
        if (nextAlarmCall != null) {
            nextAlarmCall.cancel();
        }
    }
}
