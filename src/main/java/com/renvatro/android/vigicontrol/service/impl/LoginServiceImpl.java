/*
 * Logs a device in against a configurable server and turns the reply into a Login for a
 * ServiceFinishedListener. login copies its arguments into fields and builds a GET URL from
 * protocol, host, port and the REST_LOGIN path, followed by the URL-encoded JSON of the device
 * data and push token. It then starts an HttpGetRequest whose listener parses the response with
 * getLoginFromJson and reports the result. getLoginFromJson reads the mandatory Config and
 * SmartTrack objects and fills defaults for absent settings. cancel stops the request held in
 * mHttpGetRequest.
 */
package com.renvatro.android.vigicontrol.service.impl;

import android.net.Uri;
import android.util.Log;

import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.model.Login.Login;
import com.renvatro.android.vigicontrol.networking.http.HttpGetRequest;
import com.renvatro.android.vigicontrol.networking.http.HttpRequestListener;
import com.renvatro.android.vigicontrol.service.LoginService;
import com.renvatro.android.vigicontrol.service.ServiceFinishedListener;
import com.renvatro.android.vigicontrol.utils.AppParams;
import com.renvatro.android.vigicontrol.utils.Constants;

import java.util.Formatter;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginServiceImpl implements LoginService {

    /**
     * The request most recently started by login, kept so cancel can stop it; null until the first
     * login call.
     */
    private HttpGetRequest mHttpGetRequest;

    /**
     * These fields copy the arguments of the latest login call; of them, only ip (the host with
     * any scheme removed) and pushToken are read again, both while building the request.
     */
    private ServiceFinishedListener listener;
    private int port;
    private String telefono;
    private String imei;
    private String modelo;
    private String marca;
    private String version;
    private String ip;

    private String tipo;
    private String nombre;
    private String pushToken;

    @Override
    public void login(final ServiceFinishedListener listener, final String ip, final int port,
                      final String telefono, final String imei, final String modelo,
                      final String marca, final String version, final String tipo, final String nombre) {

        login(listener, ip, port, telefono, imei, modelo, marca, version, tipo, nombre, false);

    }

    /**
     * Any scheme in ip is stored as the app-wide protocol. tryHTTPS forces the HTTPS constant for
     * this request only, leaving the stored protocol as it is.
     */
    public void login(final ServiceFinishedListener listener, final String ip, final int port,
                      final String telefono, final String imei, final String modelo,
                      final String marca, final String version, final String tipo, final String nombre, boolean tryHTTPS) {

        String[] items = ip.split("://");
        if (items.length > 1) {
            RenvaTroApplication.getAppContext().setProtocol(items[0]);
            this.ip = items[1];
        } else {
            this.ip = ip;
        }

        this.listener = listener;
        this.port = port;
        this.telefono = telefono;
        this.imei = imei;
        this.modelo = modelo;
        this.marca = marca;
        this.version = version;
        this.tipo = tipo;
        this.nombre = nombre;
        this.pushToken = RenvaTroApplication.getAppContext().getPushToken();

        StringBuilder sb = new StringBuilder();
        // The Formatter writes into sb, so the URL prefix and the encoded JSON appended below end
        // up in one buffer.
        Formatter format = new Formatter(sb, Locale.US);
        try {
            JSONObject json = new JSONObject();
            //Codificacion de los objetos para enviar al servidor
            json.put("Telefono", telefono);
            json.put("Imei", imei);
            json.put("Modelo", modelo);
            json.put("Marca", marca);
            json.put("Version", version);
            json.put("Tipo", tipo);
            json.put("Nombre", nombre);
            json.put("pushToken", pushToken);
            json.put("AppType", RenvaTroApplication.getAppContext().getAppType());

            format.format((tryHTTPS ? Constants.PROTOCOL_HTTPS : RenvaTroApplication.getAppContext().getProtocol())
                    + "://" + this.ip.replace(" ", "").toLowerCase(Locale.US)
                    + ":" + port
                    + AppParams.REST_LOGIN);
            // The whole JSON is percent-encoded with Uri.encode and appended straight after
            // REST_LOGIN, so the login data travels inside the GET URL.
            sb.append(Uri.encode(json.toString()));
            Log.i("LOGIN", sb.toString());

        } catch (Exception e) {

            // A failure while building the JSON or URL reports error and returns before any
            // request is created, so mHttpGetRequest keeps its earlier value.
            listener.error();
            return;
        }

        mHttpGetRequest = new HttpGetRequest(sb.toString(), new HttpRequestListener() {

            @Override
            public void onRequestFinished(boolean success, String responseContent) {
                // A failed transport gives error(). A body that is not valid JSON or lacks a
                // required object gives finished(null). Otherwise the caller receives a Login.
                if (success) {

                    try {

                        JSONObject jsonRespuesta = new JSONObject(responseContent);
                        Log.d("JSON", responseContent);
                        //Codificacion de los resultados a los objetos correspondientes
                        Login login = getLoginFromJson(jsonRespuesta);
                        // For an unassigned account a blank Login, marked unallocated, is passed
                        // on, so none of the parsed server settings reach the caller.
                        if (login.isUnallocatedAccount() && listener != null) {
                            Login unallocated = new Login();
                            unallocated.setUnallocatedAccount(true);
                            listener.finished(unallocated);
                        } else {
                            if (listener != null) {
                                listener.finished(login);
                            }
                        }
                    } catch (JSONException e) {
                        Log.d("Error parsing login ", e.getMessage());
                        if (listener != null) {
                            listener.finished(null);
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.error();
                    }
                }
            }

            @Override
            public void onProgressUpdated(int progress) {
            }
        });

        mHttpGetRequest.execute();
    }

    /**
     * Este medodo se encarga de transferir los atributos de un JsonObject a la clase Login
     *
     * @param jsonRespuesta Objeto JSON con todos los datos necesarios.
     * @return Objeto Login cargado con los atributos del JSON.
     * @throws JSONException
     */
    public Login getLoginFromJson(JSONObject jsonRespuesta) throws JSONException {
        Login login = new Login();
        //first we detect if the account has been unassigned from the platform
        if (jsonRespuesta.has("STATUS") && jsonRespuesta.getString("STATUS").equals("CTANOASIGN")) {
            login.setUnallocatedAccount(true);
        } else {
            login.setUnallocatedAccount(false);
        }

        // Config is mandatory: getJSONObject throws JSONException when it is absent, which login
        // turns into finished(null).
        JSONObject config = jsonRespuesta.getJSONObject("Config");

        // Host and port are cleared to an empty string and "0" rather than taken from the
        // response.
        login.setIp("");
        login.setPuerto("0");
        // Plus signs are removed, e.g. +34600111222 becomes 34600111222.
        login.setSmsTel(config.optString("smsTel", "").replace("+", ""));
        login.setCallTel(config.optString("TELCRA", ""));
        login.setEmail(config.optString("email", ""));
        login.setImage(config.optString("images", ""));
        login.setCarreteHabilitado(config.optInt("CarreteHabilitado", 0));

        login.setSosAlarmCode(Constants.EVENT_ALARM_SOS);
        login.setSosCancelAlarmCode(Constants.EVENT_ALARM_SOS_CANCEL);
        login.setManAliveAlarmCode(Constants.EVENT_ALARM_ALIVE);
        login.setTestAlarmCode(Constants.EVENT_ALARM_TEST);
        login.setNewsAlarmCode(Constants.EVENT_ALARM_NEWS);
        login.setArrivalAlarmCode(Constants.EVENT_ALARM_ARRIVAL);
        login.setDepartureAlarmCode(Constants.EVENT_ALARM_DEPARTURE);
        login.setStartedListeningBeaconAlarmCode(Constants.EVENT_BEACON_START);
        login.setStoppedListeningBeaconAlarmCode(Constants.EVENT_BEACON_STOP);
        login.setUserLoginAlarmCode(Constants.EVENT_USER_LOGIN);
        login.setUserLogoutAlarmCode(Constants.EVENT_USER_LOGOUT);
        login.setNoMoveAlarmCode(Constants.EVENT_ALARM_NOMOVE);

        login.setManAliveOfflineRandomMin(config.optInt("manAliveOfflineRandomMin", 10));
        login.setManAliveOfflineRandomMax(config.optInt("manAliveOfflineRandomMax", 30));

        // The no-movement settings first take Config values with defaults 0, 500 and 15. Whichever
        // branch runs below reads them again and falls back to these values.
        login.setNoMoveEnabled(config.optInt("controlDistanciaEnabled", 0));
        login.setNoMoveDispersion(config.optInt("dispercionAdmitida", 500));
        login.setNoMoveTimeForAlarm(config.optInt("tiempoControlSinMovimiento", 15));

        login.setConfig(config);

        // SmartTrack and its idcuenta and nombre are required, and a missing one throws
        // JSONException. smarttrackId is optional and stays unset when absent.
        JSONObject stObject = jsonRespuesta.getJSONObject("SmartTrack");

        login.setAccountId(String.valueOf(stObject.getLong("idcuenta")));
        if (stObject.has("smarttrackId")) {
            login.setSmartTrackId(String.valueOf(stObject.getLong("smarttrackId")));
        }
        login.setName(stObject.getString("nombre"));
        login.setCheckpointDistance(5);

        // When SmartTrack carries its own config, the tracking, man-alive and heartbeat settings
        // come from it. Otherwise they come from Config, and the heartbeat, token and user fields
        // are cleared.
        if (stObject.has("config")) {

            JSONObject sConfig = stObject.getJSONObject("config");

            // optInt without a default yields 0 when the key is missing, which replaces the value
            // already read from Config.
            login.setCarreteHabilitado(sConfig.optInt("CarreteHabilitado"));
            // manAliveTimeSpan is given in minutes and stored as seconds: the default of 2 gives
            // 120, and a value of 5 gives 300.
            login.setManAliveWaitForUserSeconds(sConfig.optInt("manAliveTimeSpan", 2) * 60);
            login.setManAliveEnabled(sConfig.optInt("manAliveEnabled", 0));
            login.setTrackingEnabled(sConfig.optInt("trackingEnabled", 0));
            login.setTrackingDistance(sConfig.optInt("trackingDistance", 500));
            login.setTrackingTime(sConfig.optInt("trackingTime", 300));

            login.setHbControl(sConfig.optBoolean("HBcontrol", false));
            login.setHbTime(sConfig.optInt("HBtime", 0));
            // userToken is read from the SmartTrack object itself, not from its nested config.
            login.setUserToken(stObject.optString("userToken", null));
            login.setVigiControlUserId(sConfig.optString("vigicontrolUserId", null));


            // Each no-move key present here overrides the Config value; an absent key keeps the
            // value already set.
            login.setNoMoveEnabled(sConfig.optInt("controlDistanciaEnabled", login.getNoMoveEnabled()));
            login.setNoMoveDispersion(sConfig.optInt("dispercionAdmitida", login.getNoMoveDispersion()));
            login.setNoMoveTimeForAlarm(sConfig.optInt("tiempoControlSinMovimiento", login.getNoMoveTimeForAlarm()));

        } else {

            login.setManAliveWaitForUserSeconds(config.optInt("manAliveTimeSpan", 2) * 60);
            login.setManAliveEnabled(config.optInt("manAliveEnabled", 0));
            login.setTrackingEnabled(config.optInt("trackingEnabled", 0));
            login.setTrackingDistance(config.optInt("trackingDistance", 500));
            login.setTrackingTime(config.optInt("trackingTime", 300));

            login.setNoMoveEnabled(config.optInt("controlDistanciaEnabled", login.getNoMoveEnabled()));
            login.setNoMoveDispersion(config.optInt("dispercionAdmitida", login.getNoMoveDispersion()));
            login.setNoMoveTimeForAlarm(config.optInt("tiempoControlSinMovimiento", login.getNoMoveTimeForAlarm()));

            login.setHbControl(false);
            login.setHbTime(0);
            login.setUserToken(null);
            login.setVigiControlUserId(null);
        }

        return login;
    }

    /**
     * Stops the request started by the last login call; before the first login it does nothing.
     */
    @Override
    public void cancel() {
        if (mHttpGetRequest != null) {
            mHttpGetRequest.cancel();
        }
    }

}
