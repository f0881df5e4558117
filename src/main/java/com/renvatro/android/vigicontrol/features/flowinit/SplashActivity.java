/*
 * Launch screen that waits one second and then picks the next screen: language setup, server
 * setup, account selection, login or home. The choice depends on a stored version code, a
 * first-configuration preference, the intent extras, and the application's server IP and network
 * state. With an IP and a connection, it posts a device description built by getJsonConfig to the
 * login-config service. loginCallBack then checks the reply's metadata, sets application flags
 * from the parsed Login and routes on them. A network failure or a non-200 reply falls back to
 * home as in offline mode, and a rejected reply shows a blocking dialog.
 */
package com.renvatro.android.vigicontrol.features.flowinit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.database.MetadataHelper;
import com.renvatro.android.vigicontrol.features.home.HomeActivity;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.features.login.LoginActivity;
import com.renvatro.android.vigicontrol.features.login.LoginViewContract;
import com.renvatro.android.vigicontrol.features.selectaccount.SelectAccountActivity;
import com.renvatro.android.vigicontrol.features.settings.IdiomaActivity;
import com.renvatro.android.vigicontrol.features.settings.ServerActivity;
import com.renvatro.android.vigicontrol.helper.locationold.CustomLocationManager;
import com.renvatro.android.vigicontrol.model.Login.Login;
import com.renvatro.android.vigicontrol.networking.retrofit.LoginServiceRF;
import com.renvatro.android.vigicontrol.networking.retrofit.ServiceGenerator;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;
import com.renvatro.android.vigicontrol.utils.AppParams;
import com.renvatro.android.vigicontrol.utils.ImageDownloadAsyncTaskListener;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends Activity implements LoginViewContract, ImageDownloadAsyncTaskListener {
    public static final String TAG = "@_SplashActivity";
    /**
     * Fixed marker string handed to the application object in start(); this class never reads it
     * back.
     */
    private String signature;
    /**
     * Stays -1 unless the launching intent carries FLAG_SWITCH_OBJECTIVE_TYPE; the value 1 sends
     * the user straight to account selection using the objective data in the extras.
     */
    private int changeFlag = -1;
    /**
     * Keeps a reference to the unallocated-account dialog once it is shown; null until
     * showUnallocatedDialog runs.
     */
    private Dialog dialogUnallocatedDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // Location setup runs before any routing, so it happens on every launch whichever screen
        // opens next.
        CustomLocationManager.setup();
        start();
    }

    private void start() {
        SharedPreferencesRepository.setCallbackStateBand(false);
        LogRepository.addLog("Application startup");
        signature = "signatureCleanApp";
        RenvaTroApplication.getAppContext().setSignature(signature);

        // new Handler() binds to the main looper because onCreate runs on the UI thread, so the
        // routing below also runs on the UI thread, 1000 ms after start.
        new Handler().postDelayed(new Runnable() {
                 @Override
             public void run() {
             SharedPreferences settings = getSharedPreferences(AppParams.FIRST_CONFIG_PREFERENCES_NAME, MODE_PRIVATE);
             boolean isFirstRun = isFirstRun();
             // On a first run the stored language flag is ignored and treated as false, which
             // forces the language screen below.
             boolean hasLanguage = isFirstRun ? false:settings.getBoolean(AppParams.FIRST_CONFIG_LANGUAGE, false);
                 if (getIntent().getExtras() != null) {
                     Bundle bundle = getIntent().getExtras();
                     // When switching objective, the smart-track id, account id and objective name
                     // from the extras are saved first. The selector intent is then filled from
                     // preferences, so the token, selector account id and name come from an
                     // earlier login (see loginCallBack), not from this intent.
                     SplashActivity.this.changeFlag = bundle.getInt("FLAG_SWITCH_OBJECTIVE_TYPE", - 1);
                     if (SplashActivity.this.changeFlag == 1) {
                         String idSmartTrack = bundle.getString("ID_SMART_TRACK");
                         String accountId = bundle.getString("ACCOUNT_ID_FOR_SELECTOR");
                         String objectiveName = bundle.getString("OBJECTIVE_NAME");
                         SharedPreferencesRepository.setSmartTrackIdForSelector(idSmartTrack);
                         SharedPreferencesRepository.setAccountId(accountId);
                         SharedPreferencesRepository.setObjectiveName(objectiveName);
                         Intent intent = new Intent(SplashActivity.this, SelectAccountActivity.class);
                         intent.putExtra(SelectAccountActivity.EXTRA_USER_TOKEN, SharedPreferencesRepository.getTokenForSelector());
                         intent.putExtra(SelectAccountActivity.EXTRA_ACCOUNT_ID, SharedPreferencesRepository.getAccountIdForSelector());
                         intent.putExtra(SelectAccountActivity.EXTRA_ACCOUNT_NAME, SharedPreferencesRepository.getNameForSelector());
                         intent.putExtra(SelectAccountActivity.EXTRA_SMARTTRACK_ID, SharedPreferencesRepository.getSmartTrackIdForSelector());
                         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                         SplashActivity.this.startActivity(intent);
                         SplashActivity.this.finish();
                     }
                 }
                 // Parsed as (ip != null && !isFirstRun) ? false : !hasLanguage. A configured IP
                 // on a normal run goes to the else branch; otherwise the language screen opens
                 // when no language was chosen. Example: on a first run hasLanguage is false, so
                 // the result is true and IdiomaActivity opens whatever the IP.
                 if (RenvaTroApplication.getAppContext().getIp() != null && !isFirstRun ? false : !hasLanguage) {
                     Intent intent = new Intent(SplashActivity.this, IdiomaActivity.class);
                     intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                     intent.putExtra("config", true);
                     SplashActivity.this.startActivity(intent);
                     SplashActivity.this.finish();
                 } else {
                     // With a server IP, the heartbeat service starts before the choice between
                     // offline home and an online login attempt; airplane mode alone is enough to
                     // take the offline route.
                     if (RenvaTroApplication.getAppContext().getIp() != null) {
                         RenvaTroApplication.getAppContext().startHeartBeatService();
                         if (RenvaTroApplication.isAirplaneModeOn(SplashActivity.this) || !RenvaTroApplication.getAppContext().isOnline(SplashActivity.this)) {
                             gotoHomeOffline();
                         } else {
                             tryLoginRF();
                         }
                     } else {
                         // No server is configured yet, so server setup opens in configuration
                         // mode.
                         Intent intent = new Intent(SplashActivity.this, ServerActivity.class);
                         intent.putExtra("config", true);
                         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                         SplashActivity.this.startActivity(intent);
                         SplashActivity.this.finish();
                     }
                 }
                     }
                 }, 1000);
    }

    /**
     * Compares the stored version code with the built-in value 92. Only a stored value greater
     * than 92 counts as a first run; then 92 is saved and the server address, app data and last
     * user name are reset. Example: with nothing stored the read gives -1, and 92 > -1, so it
     * returns false and writes nothing.
     */
    private boolean isFirstRun() {
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
        // -1 when no version code has been stored yet
        int currentVersionCode = prefs.getInt("version_code", -1);
        int actualVersionCode = 92;
        if (actualVersionCode == currentVersionCode) {
            // This is just a normal run
            return false;

        } else if (actualVersionCode > currentVersionCode) {
            return false;

        } else {
            // Stored version code is newer: store this one and reset the configuration
            prefs.edit().putInt("version_code", actualVersionCode).apply();
            RenvaTroApplication.getAppContext().clearIpPort();
            RenvaTroApplication.getAppContext().clearData();
            SharedPreferencesRepository.setLastUserName("");
            return true;
        }
    }

        /**
         * Opens home without contacting the server; finish() removes the splash so Back does not
         * return to it.
         */
        private void gotoHomeOffline()
    {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Sends the device description from getJsonConfig to the login-config endpoint asynchronously,
     * and loginCallBack handles the reply. Nothing is sent when no IP is set.
     */
    protected void tryLoginRF() {
        LoginServiceRF service = ServiceGenerator.getLoginServiceRF();
        if (RenvaTroApplication.getAppContext().getIp() != null) {
            Call call = service.getLoginConfig(getJsonConfig(this));
            call.enqueue(this.loginCallBack);
        }
    }

    /**
     * The splash shows no toasts, loaders or snackbars, so these contract callbacks do nothing.
     */
    @Override
    public void showToast(int stringId) {

    }

    @Override
    public void showLoader(boolean show) {

    }

    /**
     * Builds the device description sent at login as a JSON string. If the package lookup fails,
     * AppVersion is empty and AppVersionCode is -1. If a put throws, the object built so far is
     * still returned. org.json drops a key whose value is null, so a missing phone, name or push
     * token just leaves that field out.
     */
    public static String getJsonConfig(Context context) {

        String varsion = "";
        int versionCode = -1;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
            varsion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        JSONObject JsonConfig = new JSONObject();
        try {
            JsonConfig.put("Telefono", RenvaTroApplication.getAppContext().getTelefono());
            JsonConfig.put("Imei", RenvaTroApplication.getAppContext().getDeviceId_2());
            JsonConfig.put("Modelo", Build.MODEL);
            JsonConfig.put("Marca", Build.MANUFACTURER);
            JsonConfig.put("Version", Build.VERSION.RELEASE);
            JsonConfig.put("AppVersion", varsion);
            JsonConfig.put("AppVersionCode", versionCode);
            JsonConfig.put("Tipo", RenvaTroApplication.getDeviceSystem());
            JsonConfig.put("Nombre", RenvaTroApplication.getAppContext().getNombre());
            JsonConfig.put("pushToken", RenvaTroApplication.getAppContext().getPushToken());
            JsonConfig.put("AppType", RenvaTroApplication.getAppContext().getAppType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JsonConfig.toString();
    }

    /**
     * Retrofit on Android delivers these callbacks on the main thread, so they can start
     * activities directly.
     */
    Callback loginCallBack = new Callback() {
        @Override
        public void onResponse(Call call, Response response) {
            Boolean ok = false;
            // Any status other than 200 is logged, and home opens as on an offline start.
            if (response.code() != 200) {
                LogRepository.addLog("Unable to connect to the server, contact your provider.");
                gotoHomeOffline();
            } else {
                // processLoginResponse must accept the body before anything else. A null body or a
                // rejected reply stops here with the blocking dialog and no navigation.
                MetadataHelper metadataHelper = new MetadataHelper(SplashActivity.this, true, SplashActivity.this);
                if (response.body() == null || !metadataHelper.processLoginResponse(response.body())) {

                    LogRepository.addLog("Unallocated account, contact your provider.");
                    showUnallocatedDialog();
                    return;
                } else {
                    Log.i(TAG, "Se obtuvo la metadata");

                }

                // The Login is built from a JSON copy of the body that Gson produces.
                Login _login = null;
                Gson gson = new Gson();
                try {
                    if (response.body() != null) {
                        String serializedObject = gson.toJson(response.body());
                        JSONObject jsonObject = new JSONObject(serializedObject);
                        _login = new Login(jsonObject);
                        // The round-selection button is only ever switched on here; any value
                        // other than 1 leaves the earlier setting as it was.
                        if (_login.getBtnSeleccionarRonda() == 1) {
                            RenvaTroApplication.getAppContext().setIsBtnSeleccionarRondaEnabled(true);
                        }
                        // A null token leaves hasAwcc unchanged, an empty token or one equal to
                        // AppParams.OAUTH clears it, and any other token sets it.
                        if (_login.getUserToken() != null) {
                            if (_login.getUserToken().isEmpty() || _login.getUserToken().equals(AppParams.OAUTH)) {
                                RenvaTroApplication.getAppContext().setHasAwcc(false);
                            } else {
                                RenvaTroApplication.getAppContext().setHasAwcc(true);
                            }
                        }
                    }

                    // A logged-out user with hasAwcc goes to account selection. The token, account
                    // id and smart-track id from this reply are saved to preferences first because
                    // the intent extras are read back from them. _login is non-null here since the
                    // body was checked above and parsing did not throw.
                    if (RenvaTroApplication.getAppContext().getUserLogOut() && RenvaTroApplication.getAppContext().getHasAwcc()) {
                        SharedPreferencesRepository.setTokenForSelector(_login.getUserToken());
                        SharedPreferencesRepository.setAccountIdForSelector(_login.getAccountId());
                        SharedPreferencesRepository.setSmartTrackIdForSelector(_login.getSmartTrackId());
                        Intent intent = new Intent(SplashActivity.this, SelectAccountActivity.class);
                        intent.putExtra(SelectAccountActivity.EXTRA_USER_TOKEN, SharedPreferencesRepository.getTokenForSelector());
                        intent.putExtra(SelectAccountActivity.EXTRA_ACCOUNT_ID, SharedPreferencesRepository.getAccountIdForSelector());
                        intent.putExtra(SelectAccountActivity.EXTRA_ACCOUNT_NAME, SharedPreferencesRepository.getNameForSelector());
                        intent.putExtra(SelectAccountActivity.EXTRA_SMARTTRACK_ID, SharedPreferencesRepository.getSmartTrackIdForSelector());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        // Otherwise a missing stored user leads to the login screen, and a present
                        // one leads to home.
                        if (RenvaTroApplication.getAppContext().getUser_2() == null) {
                            Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            SplashActivity.this.startActivity(intent);
                            SplashActivity.this.finish();
                        }
                    }
                } catch (JSONException e) {
                    // A parse error only prints the stack trace, so no screen opens and the splash
                    // stays up.
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Call call, Throwable t) {
            // A network failure is logged, and home opens as on an offline start.
            LogRepository.addLog("Unable to connect to the server, contact your provider.");
            gotoHomeOffline();

        }
    };

    /**
     * Back and outside touches are ignored, and the only button closes the splash, so the app goes
     * no further from this dialog.
     */
    public void showUnallocatedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
        builder.setMessage(R.string.nak_message);
        builder.setCancelable(false)
                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SplashActivity.this.finish();
                    }
                });
        dialogUnallocatedDialog = builder.create();
        dialogUnallocatedDialog.setCanceledOnTouchOutside(false);
        dialogUnallocatedDialog.show();
    }

    @Override
    public void showUploadingSnackbar(int snackbartype, int stringId, int actionid) {

    }

    @Override
    public void onPictureTaked(File picture) {

    }

    @Override
    public void finishActivity() {

    }

    @Override
    public void onImageDownloadAsyncTaskFinished() {

    }

}
