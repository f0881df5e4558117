/*
 * Builds a holder of account, alarm and tracking settings from a login response JSON object and
 * exposes each setting through a getter and setter. The JSONObject constructor reads an optional
 * "STATUS" string and two required objects, "Config" and "SmartTrack". Alarm codes come from
 * Constants rather than the response, and most numeric settings fall back to fixed defaults when
 * their keys are absent. If "SmartTrack" has a nested "config", that object supplies the tracking,
 * heartbeat, token and round-timing values and can override the no-move and CarreteHabilitado
 * values already read from "Config"; otherwise the heartbeat and token fields are cleared. The
 * CarreteHabilitado value is copied into the application context each time it is resolved, so the
 * app-wide value ends up matching the last one resolved here.
 */
package com.renvatro.android.vigicontrol.model.Login;

import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable settings object. Nothing here validates ranges or consistency between values, such as
 * manAliveOfflineRandomMin being below manAliveOfflineRandomMax; every field holds whatever the
 * response or a setter put there.
 */
public class Login {

    /**
     * Integer flag resolved up to twice in the constructor. After each resolution it is pushed to
     * RenvaTroApplication's context, so other code reads it from there as well as from this
     * object.
     */
    private int carreteHabilitado;

    /**
     * All alarm and event code fields are filled from Constants by the JSON constructor, so they
     * do not vary with the server response.
     */
    private String sosAlarmCode;
    private String noMoveAlarmCode;
    private String sosCancelAlarmCode;
    private String manAliveAlarmCode;
    private String testAlarmCode;
    private String newsAlarmCode;
    private String arrivalAlarmCode;
    private String departureAlarmCode;
    private String startedListeningBeaconAlarmCode;
    private String stoppedListeningBeaconAlarmCode;
    private String userLoginAlarmCode;
    private String userLogoutAlarmCode;
    private String smartTrackId;
    private String accountId;
    private String name;
    private String ip;
    private String puerto;
    /**
     * Backing field for both setCallTel/getCallTel and setPhoneTel/getPhoneTel. Writing through
     * either setter changes what both getters return.
     */
    private String phoneTel; //telefono desde donde llaman
    private String smsTel;
    private String email;
    private String image;
    private JSONObject config;
    /**
     * Set to true only when the response has "STATUS" equal to "CTANOASIGN". A missing STATUS
     * counts as false.
     */
    boolean unallocatedAccount;
    /**
     * These initial values survive when the no-arg constructor is used or when "SmartTrack" has no
     * "config". The JSON constructor replaces them only in the nested-config branch.
     */
    private boolean isControlTiempoPrevioRonda = true;
    private int tiempoPrevioRonda = 10;

    private int noMoveDispersion;
    private int noMoveTimeForAlarm;

    private int checkpointDistance;
    private int trackingTime;
    private int trackingDistance;
    private int trackingEnabled;
    private int manAliveEnabled;
    private int noMoveEnabled;

    private int btnSeleccionarRonda;
    /**
     * Held in seconds, while the response gives minutes: manAliveTimeSpan 3 becomes 180, and a
     * missing key uses 2 and becomes 120.
     */
    private int manAliveWaitForUserSeconds;
    private int manAliveOfflineRandomMin;
    private int manAliveOfflineRandomMax;

    //Status para requerir HeartBeat
    private boolean hbControl;
    private int hbTime;
    private String userToken;
    private String vigiControlUserId;
    private String pkgVersion = "0.0.0.0";
    private String icono ;


    /**
     * Leaves object fields null and numeric fields zero, except those initialised at their
     * declaration. It does not touch the application context.
     */
    public Login() {
    }

    /**
     * Throws JSONException if "Config" or "SmartTrack" is missing, or if SmartTrack lacks "nombre"
     * or a numeric "idcuenta". In that case the application context may already hold the first
     * CarreteHabilitado value.
     */
    public Login(JSONObject jsonRespuesta) throws JSONException {
        if (jsonRespuesta.has("STATUS") && jsonRespuesta.getString("STATUS").equals("CTANOASIGN")) {
            this.setUnallocatedAccount(true);
        } else {
            this.setUnallocatedAccount(false);
        }
        JSONObject c = jsonRespuesta.getJSONObject("Config");
        // IP and port are fixed placeholders, not read from the response.
        this.setIp("");
        this.setPuerto("0");
        // Every "+" is stripped from the number, so "+12345" is stored as "12345". A missing key
        // gives the empty string.
        setSmsTel(c.optString("smsTel","").replace("+",""));
        setCallTel(c.optString("TELCRA",""));
        this.setEmail(c.optString("email",""));
        setImage(c.optString("images",""));

        setCarreteHabilitado(c.optInt("CarreteHabilitado",0));
        // This first push uses the top-level Config value, or 0. One of the two branches below may
        // push a different value afterwards.
        RenvaTroApplication.getAppContext().setCarreteHabilitado(this.getCarreteHabilitado());
        setSosAlarmCode(Constants.EVENT_ALARM_SOS);
        setSosCancelAlarmCode(Constants.EVENT_ALARM_SOS_CANCEL);
        setManAliveAlarmCode(Constants.EVENT_ALARM_ALIVE);
        setTestAlarmCode(Constants.EVENT_ALARM_TEST);
        setNewsAlarmCode(Constants.EVENT_ALARM_NEWS);
        setArrivalAlarmCode(Constants.EVENT_ALARM_ARRIVAL);
        setDepartureAlarmCode(Constants.EVENT_ALARM_DEPARTURE);
        setStartedListeningBeaconAlarmCode(Constants.EVENT_BEACON_START);
        setStoppedListeningBeaconAlarmCode(Constants.EVENT_BEACON_STOP);
        setUserLoginAlarmCode(Constants.EVENT_USER_LOGIN);
        setUserLogoutAlarmCode(Constants.EVENT_USER_LOGOUT);
        setNoMoveAlarmCode(Constants.EVENT_ALARM_NOMOVE);

        // Defaults when keys are missing: button flag 0, offline random range 10 to 30.
        setBtnSeleccionarRonda(c.optInt("btnSeleccionarRonda",0));
        setManAliveOfflineRandomMin(c.optInt("manAliveOfflineRandomMin",10));
        setManAliveOfflineRandomMax(c.optInt("manAliveOfflineRandomMax",30));

        // No-move values read from Config here, defaulting to 0, 500 and 15. They act as fallbacks
        // for the reads in both branches below.
        setNoMoveEnabled(c.optInt("controlDistanciaEnabled",0));
        setNoMoveDispersion(c.optInt("dispercionAdmitida",500));
        setNoMoveTimeForAlarm(c.optInt("tiempoControlSinMovimiento",15));

        // Stores the Config object itself. Later callers of getConfig see this same instance.
        setConfig(c);

        JSONObject st = jsonRespuesta.getJSONObject("SmartTrack");
        // idcuenta is read as a long and stored as text, so 42 becomes "42". A missing or
        // non-numeric value throws.
        setAccountId(String.valueOf(st.getLong("idcuenta")));
        // smartTrackId stays null when the key is absent.
        if (st.has("smarttrackId")) {
            setSmartTrackId(String.valueOf(st.getLong("smarttrackId")));
        }
        setName(st.getString("nombre"));
        // Checkpoint distance is fixed at 5 and not taken from the response.
        setCheckpointDistance(5);
        setversion(jsonRespuesta.optString("PackageVersion", "0.0.0.0"));

        // Chooses the source of per-user settings: the nested SmartTrack "config" when present,
        // otherwise the top-level Config.
        if (st.has("config")) {
            JSONObject conf = st.getJSONObject("config");
            setManAliveWaitForUserSeconds(conf.optInt("manAliveTimeSpan", 2) * 60);
            setManAliveEnabled(conf.optInt("manAliveEnabled", 0));
            setTrackingEnabled(conf.optInt("trackingEnabled", 0));
            setTrackingDistance(conf.optInt("trackingDistance", 500));
            setTrackingTime(conf.optInt("trackingTime", 300));
            setHbControl(conf.optBoolean("HBcontrol", false));
            setHbTime(conf.optInt("HBtime", 0));
            // The token is read from the SmartTrack object, not from its nested config. It is null
            // when absent.
            setUserToken(st.optString("userToken", null));
            setVigiControlUserId(conf.optString("vigicontrolUserId", null));

            // Each no-move value uses the one read from Config as its default. For example, Config
            // dispercionAdmitida 300 with the key absent here keeps 300; absent in both gives 500.
            setNoMoveEnabled(conf.optInt("controlDistanciaEnabled",getNoMoveEnabled()));
            setNoMoveDispersion(conf.optInt("dispercionAdmitida",getNoMoveDispersion()));
            setNoMoveTimeForAlarm(conf.optInt("tiempoControlSinMovimiento",getNoMoveTimeForAlarm()));
            // Stored as true only when the read value is exactly 1; the default 1 also gives true.
            // Any other integer gives false.
            setControlTiempoPrevioRonda(conf.optInt("controlTiempoPrevioRonda ",1) == 1 ? true:false);
            setTiempoPrevioRonda(conf.optInt("tiempoPrevioRonda  ",10));
            // Icono stays null when absent, and also in the other branch, which never sets it.
            setIcono(conf.optString("Icono",null));

            // Overrides the Config value only if the nested config has the key, then pushes the
            // result to the application context again.
            setCarreteHabilitado(conf.optInt("CarreteHabilitado",getCarreteHabilitado()));
            RenvaTroApplication.getAppContext().setCarreteHabilitado(this.getCarreteHabilitado());
        } else {
            // Same keys and defaults as the nested-config branch, read from top-level Config
            // instead.
            setManAliveWaitForUserSeconds(c.optInt("manAliveTimeSpan", 2) * 60);
            setManAliveEnabled(c.optInt("manAliveEnabled", 0));
            setTrackingEnabled(c.optInt("trackingEnabled", 0));
            setTrackingDistance(c.optInt("trackingDistance", 500));
            setTrackingTime(c.optInt("trackingTime", 300));

            // These re-read the keys already read above, using the current values as defaults, so
            // the results equal the values set before the branch.
            setNoMoveEnabled(c.optInt("controlDistanciaEnabled",getNoMoveEnabled()));
            setNoMoveDispersion(c.optInt("dispercionAdmitida",getNoMoveDispersion()));
            setNoMoveTimeForAlarm(c.optInt("tiempoControlSinMovimiento",getNoMoveTimeForAlarm()));

            // The context receives the same value already pushed before the branch.
            setCarreteHabilitado(c.optInt("CarreteHabilitado",getCarreteHabilitado()));
            RenvaTroApplication.getAppContext().setCarreteHabilitado(this.getCarreteHabilitado());

            // Without the nested config, heartbeat control is off and the token and user id are
            // cleared to null.
            setHbControl(false);
            setHbTime(0);
            setUserToken(null);
            setVigiControlUserId(null);
        }
    }

    public String getNewsAlarmCode() {
        return newsAlarmCode;
    }

    public void setNewsAlarmCode(String newsAlarmCode) {
        this.newsAlarmCode = newsAlarmCode;
    }

    public String getArrivalAlarmCode() {
        return arrivalAlarmCode;
    }

    public void setArrivalAlarmCode(String arrivalAlarmCode) {
        this.arrivalAlarmCode = arrivalAlarmCode;
    }

    public String getDepartureAlarmCode() {
        return departureAlarmCode;
    }

    public void setDepartureAlarmCode(String departureAlarmCode) {
        this.departureAlarmCode = departureAlarmCode;
    }

    public String getStartedListeningBeaconAlarmCode() {
        return startedListeningBeaconAlarmCode;
    }

    public void setStartedListeningBeaconAlarmCode(String startedListeningBeaconAlarmCode) {
        this.startedListeningBeaconAlarmCode = startedListeningBeaconAlarmCode;
    }

    public String getStoppedListeningBeaconAlarmCode() {
        return stoppedListeningBeaconAlarmCode;
    }

    public void setStoppedListeningBeaconAlarmCode(String stoppedListeningBeaconAlarmCode) {
        this.stoppedListeningBeaconAlarmCode = stoppedListeningBeaconAlarmCode;
    }

    public String getUserLoginAlarmCode() {
        return userLoginAlarmCode;
    }

    public void setUserLoginAlarmCode(String userLoginAlarmCode) {
        this.userLoginAlarmCode = userLoginAlarmCode;
    }

    public String getUserLogoutAlarmCode() {
        return userLogoutAlarmCode;
    }

    public void setUserLogoutAlarmCode(String userLogoutAlarmCode) {
        this.userLogoutAlarmCode = userLogoutAlarmCode;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPuerto() {
        return puerto;
    }

    public void setPuerto(String puerto) {
        this.puerto = puerto;
    }

    public String getSmsTel() {
        return smsTel;
    }

    public void setSmsTel(String smsTel) {
        this.smsTel = smsTel;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getSosAlarmCode() {
        return sosAlarmCode;
    }

    public void setSosAlarmCode(String sosAlarmCode) {
        this.sosAlarmCode = sosAlarmCode;
    }

    public String getSosCancelAlarmCode() {
        return sosCancelAlarmCode;
    }

    public void setSosCancelAlarmCode(String sosCancelAlarmCode) {
        this.sosCancelAlarmCode = sosCancelAlarmCode;
    }

    public String getManAliveAlarmCode() {
        return manAliveAlarmCode;
    }

    public void setManAliveAlarmCode(String manAliveAlarmCode) {
        this.manAliveAlarmCode = manAliveAlarmCode;
    }

    public String getTestAlarmCode() {
        return testAlarmCode;
    }

    public void setTestAlarmCode(String testAlarmCode) {
        this.testAlarmCode = testAlarmCode;
    }

    /**
     * Returns phoneTel, the same field as getPhoneTel.
     */
    public String getCallTel() {
        return phoneTel;
    }

    /**
     * Writes phoneTel, so it is interchangeable with setPhoneTel.
     */
    public void setCallTel(String callTel) {
        this.phoneTel = callTel;
    }

    public int getManAliveWaitForUserSeconds() {
        return manAliveWaitForUserSeconds;
    }

    public void setManAliveWaitForUserSeconds(int manAliveWaitForUserSeconds) {
        this.manAliveWaitForUserSeconds = manAliveWaitForUserSeconds;
    }

    public int getTrackingEnabled() {
        return trackingEnabled;
    }

    public void setTrackingEnabled(int trackingEnabled) {
        this.trackingEnabled = trackingEnabled;
    }

    public int getTrackingTime() {
        return trackingTime;
    }

    public void setTrackingTime(int trackingTime) {
        this.trackingTime = trackingTime;
    }

    public int getTrackingDistance() {
        return trackingDistance;
    }

    public void setTrackingDistance(int trackingDistance) {
        this.trackingDistance = trackingDistance;
    }

    public int getBtnSeleccionarRonda() {
        return btnSeleccionarRonda;
    }

    public void setBtnSeleccionarRonda(int btnSeleccionarRonda) {
        this.btnSeleccionarRonda = btnSeleccionarRonda;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public int getCheckpointDistance() {
        return checkpointDistance;
    }

    public void setCheckpointDistance(int checkpointDistance) {
        this.checkpointDistance = checkpointDistance;
    }

    public int getManAliveEnabled() {
        return manAliveEnabled;
    }

    public void setManAliveEnabled(int manAliveEnabled) {
        this.manAliveEnabled = manAliveEnabled;
    }

    public int getManAliveOfflineRandomMin() {
        return manAliveOfflineRandomMin;
    }

    public void setManAliveOfflineRandomMin(int manAliveOfflineRandomMin) {
        this.manAliveOfflineRandomMin = manAliveOfflineRandomMin;
    }

    public int getManAliveOfflineRandomMax() {
        return manAliveOfflineRandomMax;
    }

    public void setManAliveOfflineRandomMax(int manAliveOfflineRandomMax) {
        this.manAliveOfflineRandomMax = manAliveOfflineRandomMax;
    }

    public boolean isUnallocatedAccount() {
        return unallocatedAccount;
    }

    public void setUnallocatedAccount(boolean unallocatedAccount) {
        this.unallocatedAccount = unallocatedAccount;
    }

    public boolean isHbControl() {
        return hbControl;
    }

    public void setHbControl(boolean hbControl) {
        this.hbControl = hbControl;
    }

    public int getHbTime() {
        return hbTime;
    }

    public void setHbTime(int hbTime) {
        this.hbTime = hbTime;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Alias of getCallTel over the same field.
     */
    public String getPhoneTel() {
        return phoneTel;
    }

    public void setPhoneTel(String phoneTel) {
        this.phoneTel = phoneTel;
    }

    public String getSmartTrackId() {
        return smartTrackId;
    }

    public void setSmartTrackId(String smartTrackId) {
        this.smartTrackId = smartTrackId;
    }

    public String getVigiControlUserId() {
        return vigiControlUserId;
    }

    public void setVigiControlUserId(String vigiControlUserId) {
        this.vigiControlUserId = vigiControlUserId;
    }

    public String getNoMoveAlarmCode() {
        return noMoveAlarmCode;
    }

    public void setNoMoveAlarmCode(String noMoveAlarmCode) {
        this.noMoveAlarmCode = noMoveAlarmCode;
    }

    public int getNoMoveEnabled() {
        return noMoveEnabled;
    }

    public void setNoMoveEnabled(int noMoveEnabled) {
        this.noMoveEnabled = noMoveEnabled;
    }

    public int getNoMoveDispersion() {
        return noMoveDispersion;
    }

    public void setNoMoveDispersion(int noMoveDispersion) {
        this.noMoveDispersion = noMoveDispersion;
    }

    public int getNoMoveTimeForAlarm() {
        return noMoveTimeForAlarm;
    }

    public void setNoMoveTimeForAlarm(int noMoveTimeForAlarm) {
        this.noMoveTimeForAlarm = noMoveTimeForAlarm;
    }

    public int getCarreteHabilitado() {
        return carreteHabilitado;
    }

    public void setCarreteHabilitado(int carreteHabilitado) {
        this.carreteHabilitado = carreteHabilitado;
    }

    /**
     * Returns the stored JSONObject reference, so changes made through it affect the object held
     * here.
     */
    public JSONObject getConfig() {
        return config;
    }

    public void setConfig(JSONObject config) {
        this.config = config;
    }

    public boolean isControlTiempoPrevioRonda() {
        return isControlTiempoPrevioRonda;
    }

    public void setControlTiempoPrevioRonda(boolean controlTiempoPrevioRonda) {
        isControlTiempoPrevioRonda = controlTiempoPrevioRonda;
    }

    public int getTiempoPrevioRonda() { return tiempoPrevioRonda; }

    public void setTiempoPrevioRonda(int tiempoPrevioRonda) { this.tiempoPrevioRonda = tiempoPrevioRonda; }

    public String getversion() {
        return pkgVersion;
    }

    public void setversion(String pkgVersion) {
        this.pkgVersion = pkgVersion;
    }

    /**
     * May return null, as described where the constructor reads "Icono".
     */
    public String getIcono() {
        return icono;
    }

    public void setIcono(String icono) {
        this.icono = icono;
    }
}
