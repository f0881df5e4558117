/*
 * Performs the network request for the next control time on behalf of a ManAliveConfigService and
 * moves that service to its next step. execute sends an asynchronous Retrofit call whose callback
 * parses the JSON body and hands it to tratarResponse. executeold does the same work with an
 * HttpGetRequest to a URL built by hand. On success the offline retry state is cleared and the
 * control window is scheduled two minutes before the returned time; on failure the handler's retry
 * logic takes over. Both entry points require the account id and the user to be set, and otherwise
 * stop the handler at once.
 */
package com.renvatro.android.vigicontrol.service.impl.manalive;

import android.app.Service;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.networking.http.HttpGetRequest;
import com.renvatro.android.vigicontrol.networking.http.HttpRequestListener;
import com.renvatro.android.vigicontrol.networking.retrofit.ManAliveService;
import com.renvatro.android.vigicontrol.networking.retrofit.ServiceGenerator;
import com.renvatro.android.vigicontrol.utils.AppParams;

import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fetches the next control time for ManAliveConfigService. Every path ends in handler.stopSelf()
 * or handler.retry().
 */
public class ManAliveNextAlarm {

    /**
     * Owning service; every outcome is reported back through it.
     */
    ManAliveConfigService handler;
    /**
     * Held so that cancel can abort it; only executeold assigns it.
     */
    HttpGetRequest request;
    /**
     * Last "tiempo" value read from a response, in minutes.
     */
    private int minutes;
    private String url;

    public ManAliveNextAlarm (ManAliveConfigService handler){
        this.handler = handler;
    }

    /**
     * The host part is the stored IP with spaces removed and lowercased, followed by the port and
     * by the account and user ids as query parameters.
     */
    public void executeold() {
        if (RenvaTroApplication.getAppContext().getAccountId() != null && RenvaTroApplication.getAppContext().getUser_2() != null) {
            LogRepository.addLog("MAN_ALIVE GET NEXT CONTROL");
            StringBuilder stringBuilder = new StringBuilder();
            Formatter formatter = new Formatter(stringBuilder, Locale.US);
            String protocol = RenvaTroApplication.getAppContext().getProtocol();
            String ip = RenvaTroApplication.getAppContext().getIp();
            int port = RenvaTroApplication.getAppContext().getPort();
            String accountId = RenvaTroApplication.getAppContext().getAccountId();
            String usuario = RenvaTroApplication.getAppContext().getUser_2().getId();
            formatter.format(protocol + "://" + ip.replace(" ", "").toLowerCase(Locale.US) + ":" + port + "/handler/HombreVivo?Oauth_Token=YOUR_OAUTH_TOKEN&idcuenta=" + accountId + "&idusuario=" + usuario);
            url = stringBuilder.toString();
            Log.i("Next Control", stringBuilder.toString());
            formatter.close();

            request = new HttpGetRequest(url, new HttpRequestListener() {
                public void onRequestFinished(boolean webRequestStatus, String data) {
                    // If the feature was disabled while the request ran, the result is dropped and
                    // the service stops without scheduling anything.
                    if (RenvaTroApplication.getAppContext().getManAliveEnabled() == 0) {
                        handler.stopSelf();
                        return;
                    }

                    if (!webRequestStatus) {
                        Log.i("Man Alive Next", "error al descargar");
                        LogRepository.addLog("MAN_ALIVE GET NEXT CONTROL FAILED, RETRYING");

                        handler.retry();
                    } else {
                        // A body that is not JSON, or that lacks an integer "tiempo", leads to a
                        // retry instead of a schedule.
                        JSONObject jsonRespuesta = null;
                        try {
                            jsonRespuesta = new JSONObject(data);
                            minutes = jsonRespuesta.getInt("tiempo");
                        } catch (Exception ex) {
                            handler.retry();
                            return;
                        }

                        SharedPreferences prefs = RenvaTroApplication.getAppContext().getSharedPreferences(AppParams.MAN_ALIVE_OFFLINE_PREFERENCES_NAME, Service.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Clearing the offline preferences resets both the retry counter and the
                        // offline flag. The next failure chain therefore starts from zero, and the
                        // end of the window reports an online control.
                        editor.clear();
                        editor.commit();

                        LogRepository.addLog("MAN_ALIVE NEXT CONTROL RECEIVED");
                        Log.i("Man Alive Next", "leido ok");
                        Calendar f = Calendar.getInstance();
                        // Example: a tiempo of 30 opens the window 28 minutes from now.
                        f.add(Calendar.MINUTE, minutes - 2);
                        handler.scheduleControl(f);

                        handler.stopSelf();
                    }
                }

                public void onProgressUpdated(int progress) {
                }
            });
            request.execute();
        } else {
            handler.stopSelf();
        }
    }

    /**
     * A 200 response with a null body calls retry().
     */
    Callback nextAlarmCallback = new Callback() {
        @Override
        public void onResponse(Call call, Response response) {
            if (response.code() ==  HttpURLConnection.HTTP_OK) {
                Gson gson = new Gson();
                JSONObject jsonRespuesta = null;
                try {
                    if (response.body() != null) {
                        jsonRespuesta = new JSONObject(gson.toJson(response.body()));
                        tratarResponse(jsonRespuesta);
                    } else {
                        handler.retry();
                    }
                } catch (JSONException e) {
                    // Also catches a missing or non-integer "tiempo" thrown by tratarResponse.
                    handler.retry();
                    e.printStackTrace();
                }
            } else {
                Log.i("Man Alive Next", "error al descargar");
                LogRepository.addLog("MAN_ALIVE GET NEXT CONTROL FAILED, RETRYING");

                handler.retry();
            }
        }

        @Override
        public void onFailure(Call call, Throwable t) {
            Log.i("Man Alive Next", "error al descargar");
            LogRepository.addLog("MAN_ALIVE GET NEXT CONTROL FAILED, RETRYING");

            handler.retry();
        }
    };

    /**
     * Asynchronous path that ManAliveConfigService uses. It returns at once, and the result
     * arrives on nextAlarmCallback.
     */
    public void execute() {
        if (RenvaTroApplication.getAppContext().getAccountId() != null && RenvaTroApplication.getAppContext().getUser_2() != null) {
            LogRepository.addLog("MAN_ALIVE GET NEXT CONTROL");
            String accountId = RenvaTroApplication.getAppContext().getAccountId();
            String usuario = RenvaTroApplication.getAppContext().getUser_2().getId();
            ManAliveService manAliveService = ServiceGenerator.getManAliveService();
            manAliveService.getSetNextAlarm(accountId, usuario).enqueue(nextAlarmCallback);
        } else {
            handler.stopSelf();
        }
    }

    /**
     * Reads the minutes, resets the offline state, schedules the window two minutes before the
     * returned time and stops the service. A missing "tiempo" throws before anything is cleared or
     * scheduled.
     */
    private void tratarResponse(JSONObject jsonRespuesta) throws JSONException {
        minutes = jsonRespuesta.getInt("tiempo");

        SharedPreferences prefs = RenvaTroApplication.getAppContext().getSharedPreferences(AppParams.MAN_ALIVE_OFFLINE_PREFERENCES_NAME, Service.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();

        LogRepository.addLog("MAN_ALIVE NEXT CONTROL RECEIVED");
        Log.i("Man Alive Next", "leido ok");
        Calendar f = Calendar.getInstance();
        f.add(Calendar.MINUTE, minutes - 2);
        handler.scheduleControl(f);

        handler.stopSelf();
    }

    /**
     * Aborts the HttpGetRequest if one was started, and does nothing when request is null.
     */
    public void cancel() {
        if (request != null) {
            request.cancel();
        }
    }
}
