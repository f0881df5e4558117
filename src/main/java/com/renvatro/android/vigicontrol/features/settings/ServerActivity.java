/*
 * Lets the user enter a server address, port, name and phone, and checks them by logging in. A
 * click on the test button cleans the fields and stores them through saveIp, then setAlarmData
 * checks that every field is filled and that phone-state permission is granted before calling
 * LoginServiceImpl.login. On success, the returned alarm codes and the tracking, no-move and
 * man-alive settings are copied into the application object, and background services may be
 * started or cancelled. A failed attempt clears the stored IP and port. When the activity is
 * started with the boolean extra "config", a successful login also saves selector data and runs
 * syncProcess, which fetches the account list and opens either SelectAccountActivity or
 * LoginActivity.
 */
package com.renvatro.android.vigicontrol.features.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity;
import com.renvatro.android.vigicontrol.features.common.CheckpointsDao;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.features.login.LoginActivity;
import com.renvatro.android.vigicontrol.features.selectaccount.SelectAccountActivity;
import com.renvatro.android.vigicontrol.model.AccountObjective;
import com.renvatro.android.vigicontrol.model.Login.Login;
import com.renvatro.android.vigicontrol.networking.retrofit.ObjectiveSwitchService;
import com.renvatro.android.vigicontrol.networking.retrofit.RetrofitClient;
import com.renvatro.android.vigicontrol.service.ServiceFinishedListener;
import com.renvatro.android.vigicontrol.service.impl.LoginServiceImpl;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;
import com.renvatro.android.vigicontrol.utils.AppParams;
import com.renvatro.android.vigicontrol.utils.Constants;
import com.renvatro.android.vigicontrol.utils.ImageDownloadAsyncTaskListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements ImageDownloadAsyncTaskListener so that a finished background image download redraws
 * the screen background.
 */
public class ServerActivity extends RenvaTroActivity implements ImageDownloadAsyncTaskListener {
    private EditText inputIp, inputPuerto, inputName, inputTelefono;
    private TextView lblIp, lblPort;
    /**
     * Hold the last non-empty text typed into each input. The text watchers write them and
     * findAndInitViews writes them back into the views, so the typed text survives the rebuild
     * done on every onResume. Clearing a field does not reset its value, because the watchers
     * ignore empty text.
     */
    private String auxIp = "", auxPuerto = "", auxName = "", auxTelefono = "";
    private static final int ACTIVITY_SELECTOR = 3000;
    /**
     * These four are filled by syncProcess from SharedPreferencesRepository. accountId is compared
     * with each returned row's cue_iid to find the matching account name.
     */
    private String accountId = "";
    private String accountName = "";
    private String smartTrackId = "";
    private String userToken = "";
    /**
     * Filled from the rows of a successful account-list response. Its size decides whether the
     * selector screen or the login screen opens next.
     */
    List<AccountObjective> objectives = new ArrayList<>();
    private String previousAccName = "";
    /**
     * Created again from RetrofitClient.getCleanClient() on each syncProcess call that has a
     * token.
     */
    private ObjectiveSwitchService sas = null;
    /**
     * True when the application signature is neither of the two variants accepted by
     * isVigiControlOrCleanApp. In that case the IP and port views are hidden and their text is
     * blanked on each test.
     */
    private boolean isSignature = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_server);

        super.onCreate(savedInstanceState);

        // This runs in onCreate, which always comes before onResume, so the flag is already set
        // when findAndInitViews decides whether to hide the IP and port views.
        if (!isVigiControlOrCleanApp()) {//Si es diferente a vigicontrol o cleanapp
            isSignature = true;
        }
        // Passes the stored language back to setLanguage, so the current language setting is
        // applied again when the screen is created.
        RenvaTroApplication.getAppContext().setLanguage(RenvaTroApplication.getAppContext().getLanguage());
    }

    @Override
    protected void findAndInitViews() {
        String versionName;
        try {
            // If the package lookup fails, the stack trace is printed and the version label keeps
            // its layout text.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.textVersionNumber)).setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        inputIp = findViewById(R.id.inputIp);
        TextWatcher textWatcherIp = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().equals("")) {
                    auxIp = s.toString().trim().replaceAll("\\s+", "");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        inputIp.addTextChangedListener(textWatcherIp);
        // setText fires the watcher just attached, so restoring auxIp writes the same value back
        // into it.
        inputIp.setText(auxIp);
        inputPuerto = findViewById(R.id.inputPuerto);
        TextWatcher textWatcherPuerto = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().equals("")) {
                    // The port is stored as typed. Non-digits are removed only when the test
                    // button is pressed.
                    auxPuerto = s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        inputPuerto.addTextChangedListener(textWatcherPuerto);
        inputPuerto.setText(auxPuerto);

        // For other signature variants the server address and port are not shown. Only name and
        // phone remain visible.
        if (isSignature) {//Si es diferente a vigicontrol y a cleanapp
            lblIp = findViewById(R.id.labelIp);
            lblPort = findViewById(R.id.labelPuerto);
            lblIp.setVisibility(View.GONE);
            lblPort.setVisibility(View.GONE);
            inputIp.setVisibility(View.GONE);
            inputPuerto.setVisibility(View.GONE);
        }

        inputName = findViewById(R.id.inputName);
        TextWatcher textWatcherName = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().equals("")) {
                    auxName = s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        inputName.addTextChangedListener(textWatcherName);
        inputName.setText(auxName);

        inputTelefono = findViewById(R.id.inputTelefono);
        TextWatcher textWatcherTelefono = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().equals("")) {
                    auxTelefono = s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        inputTelefono.addTextChangedListener(textWatcherTelefono);
        inputTelefono.setText(auxTelefono);

        // Once an IP is stored, the fields show the saved configuration. These setText calls run
        // after the watchers are attached, so the aux values follow them too.
        if (RenvaTroApplication.getAppContext().getIp() != null) {
            inputIp.setText(RenvaTroApplication.getAppContext().getIp());
            inputPuerto.setText(String.valueOf(RenvaTroApplication.getAppContext().getPort()));
            inputName.setText(String.valueOf(RenvaTroApplication.getAppContext().getNombre()));
            inputTelefono.setText(String.valueOf(RenvaTroApplication.getAppContext().getTelefono()));
            //prevent editing the values once configured
            inputIp.setKeyListener(null);
            inputPuerto.setKeyListener(null);
            inputName.setKeyListener(null);
            inputTelefono.setKeyListener(null);
        }

        Button button = findViewById(R.id.buttonTest);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //strip the international prefix sign from the phone number
                if (inputTelefono.getText().toString().contains("+")) {
                    // Every "+" is removed, not just a leading one: "+34 600" becomes "34 600".
                    String aux_1 = inputTelefono.getText().toString().trim().replace("+", "");
                    inputTelefono.setText(aux_1);
                }

                if (isSignature) {
                    // For the other signature variants, IP and port are blanked before saving.
                    // setAlarmData then sees empty fields.
                    inputIp.setText("");
                    inputPuerto.setText("");
                } else {
                    // Keeps only digits, so "80a80" becomes "8080" and "abc" becomes an empty
                    // string.
                    String s_port = inputPuerto.getText().toString().replaceAll("[^0-9]", "");
                    inputPuerto.setText(s_port);
                }

                try {
                    // The values are stored first and the login is attempted afterwards. The login
                    // result arrives later through the listener, so this catch only sees
                    // exceptions thrown while these calls are being made. Any such exception shows
                    // a server error toast and clears the stored IP and port.
                    saveIp();
                    setAlarmData();
                    CheckpointsDao cpd = new CheckpointsDao(ServerActivity.this);
                    cpd.get();
                } catch (Exception e) {
                    Toast.makeText(ServerActivity.this, getString(R.string.error_server), Toast.LENGTH_SHORT).show();
                    RenvaTroApplication.getAppContext().clearIpPort();
                }
            }
        });
        // When opened in config mode, the button text is replaced by the asociar string. The click
        // behaviour does not change.
        if(getIntent().getBooleanExtra("config", false))
            button.setText(getResources().getText(R.string.asociar));
        hideLoading();


    }

    /**
     * True only when the signature equals NORMAL_VARIANT or CLEANAPP_VARIANT.
     */
    private boolean isVigiControlOrCleanApp() {
        return (RenvaTroApplication.getAppContext().getSignature() == Constants.NORMAL_VARIANT ||
                RenvaTroApplication.getAppContext().getSignature() == Constants.CLEANAPP_VARIANT);
    }

    /**
     * Runs one login attempt with the current field values. The outcome is reported through the
     * two listener methods, and each failure path clears the stored IP and port with cleanIp.
     */
    private void setAlarmData() {
        // All four fields must be non-empty before a login is tried. Otherwise a toast is shown
        // and the stored IP and port are cleared.
        if (!inputIp.getText().toString().equals("") && !inputPuerto.getText().toString().equals("") && !inputName.getText().toString().equals("")
                && !inputTelefono.getText().toString().equals("")) {
            // Without READ_PHONE_STATE, the stored IP and port are cleared and the permission is
            // requested with request code 1. No login is attempted on that button press.
            if (ContextCompat.checkSelfPermission(ServerActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                LoginServiceImpl login_service = new LoginServiceImpl();
                try {
                    login_service.login(new ServiceFinishedListener() {
                        @Override//onSuccess
                        public void finished(Object result) {
                            hideLoading();
                            // The listener delivers an Object, and this code treats it as a Login.
                            // A null result is handled like an unallocated account.
                            Login login = (Login) result;
                            int manAliveEnabled;
                            if (login == null) {
                                LogRepository.addLog("Unallocated account, contact your provider.");
                                Toast.makeText(ServerActivity.this, getResources().getString(R.string.sin_cuenta), Toast.LENGTH_LONG).show();
                                RenvaTroApplication.getAppContext().clearIpPort();
                            } else if (login.isUnallocatedAccount()) {
                                // In config mode an unallocated account only shows a toast and
                                // clears the IP and port. Otherwise all application data is
                                // cleared and a dialog that cannot be cancelled is shown.
                                if (getIntent().getBooleanExtra("config", false)) {
                                    LogRepository.addLog("Unallocated account, contact your provider.");
                                    Toast.makeText(ServerActivity.this, getResources().getString(R.string.sin_cuenta), Toast.LENGTH_LONG).show();
                                    RenvaTroApplication.getAppContext().clearIpPort();
                                } else {
                                    RenvaTroApplication.getAppContext().clearData();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ServerActivity.this);
                                    builder.setMessage(R.string.nak_message);
                                    builder.setCancelable(false)
                                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Accepting the dialog sends the NAK action as a
                                                    // broadcast. Nothing else happens on this screen.
                                                    Intent intent = new Intent("com.renvatro.android.vigicontrol.NAK_BROADCAST");
                                                    sendBroadcast(intent);
                                                }
                                            });
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.setCanceledOnTouchOutside(false);
                                    alertDialog.show();
                                }
                            } else {
                                // The typed values are stored again, then the server-provided
                                // configuration is applied: alarm codes, contact numbers, account
                                // id and heartbeat settings.
                                saveIp();
                                RenvaTroApplication.getAppContext().setIpReaderConfiguration(login.getIp(), login.getPuerto(),
                                        login.getSmsTel(), login.getCallTel(), login.getEmail(),login.getSosAlarmCode(),
                                        login.getSosCancelAlarmCode(), login.getManAliveAlarmCode(), login.getTestAlarmCode(), login.getNewsAlarmCode(),
                                        login.getArrivalAlarmCode(), login.getDepartureAlarmCode(), login.getStartedListeningBeaconAlarmCode(),
                                        login.getStoppedListeningBeaconAlarmCode(), login.getUserLoginAlarmCode(), login.getUserLogoutAlarmCode(),
                                        login.getNoMoveAlarmCode(), login.getAccountId(), login.isHbControl(), login.getHbTime());

                                // The old man-alive flag is read before setManAliveConfiguration
                                // overwrites it. The comparison below needs the value from before
                                // this login.
                                manAliveEnabled = RenvaTroApplication.getAppContext().getManAliveEnabled();
                                RenvaTroApplication.getAppContext().setManAliveConfiguration(login.getManAliveWaitForUserSeconds(),
                                        login.getManAliveEnabled(), login.getManAliveOfflineRandomMin(), login.getManAliveOfflineRandomMax());

                                RenvaTroApplication.getAppContext().setCheckpointDistance(login.getCheckpointDistance());
                                RenvaTroApplication.getAppContext().setTrackingEnabled(login.getTrackingEnabled());
                                RenvaTroApplication.getAppContext().setTrackingDistance(login.getTrackingDistance());
                                RenvaTroApplication.getAppContext().setTrackingTime(login.getTrackingTime());
                                RenvaTroApplication.getAppContext().setNoMoveConfiguration(login.getNoMoveEnabled(), login.getNoMoveDispersion(),
                                        login.getNoMoveTimeForAlarm());

                                // Services are started or stopped only when a second user is set
                                // and that user's type is not USER_TYPE_SUPERIOR.
                                if (RenvaTroApplication.getAppContext().getUser_2() != null &&
                                        RenvaTroApplication.getAppContext().getUser_2().getType() != Constants.USER_TYPE_SUPERIOR &&
                                        RenvaTroApplication.getAppContext().getUser_2() != null) {

                                    if (login.getNoMoveEnabled() == 1) {
                                        RenvaTroApplication.getAppContext().startNoMoveService();
                                    }
                                    // The geolocation report service starts only for a tracking
                                    // value of 2. Other values leave it alone here.
                                    if (login.getTrackingEnabled() == 2) {
                                        RenvaTroApplication.getAppContext().startGeoLocationReportService();
                                    }
                                    // The man-alive service starts only on a change from 0 to 1,
                                    // such as old 0 and new 1. When old and new are both 1,
                                    // nothing is done.
                                    if (login.getManAliveEnabled() == 1) {
                                        if (manAliveEnabled == 0) {
                                            RenvaTroApplication.getAppContext().startManAliveConfigService();
                                        }
                                    } else {
                                        // When the old flag is 1 and the new one is anything else,
                                        // the stored date-time configuration is cleared, the
                                        // service is cancelled and the offline preferences file is
                                        // emptied. commit writes the change synchronously.
                                        if (manAliveEnabled == 1) {//Delete previous man alive configuration data
                                            RenvaTroApplication.getAppContext().clearManAliveDateTimeConfiguration();
                                            RenvaTroApplication.getAppContext().cancelManAliveConfigService();

                                            SharedPreferences.Editor editor = getSharedPreferences(AppParams.MAN_ALIVE_OFFLINE_PREFERENCES_NAME,
                                                    MODE_PRIVATE).edit();
                                            editor.clear();
                                            editor.commit();
                                        }
                                    }
                                }

                                LogRepository.addLog("Try connection success.");
                                Toast.makeText(ServerActivity.this, getResources().getString(R.string.login_ok), Toast.LENGTH_LONG).show();
                                // Outside config mode, a successful login ends here with the toast
                                // and the screen stays open.
                                if (getIntent().getBooleanExtra("config", false)) {
                                    // Without a user id, the selector token is saved as empty, so
                                    // syncProcess skips the account request and goes straight to
                                    // LoginActivity.
                                    if (login.getVigiControlUserId() == null || login.getVigiControlUserId().equals("")) {
                                        LogRepository.addLog("SA - Sin VGCID");
                                        SharedPreferencesRepository.setTokenForSelector("");
                                        SharedPreferencesRepository.setAccountIdForSelector(login.getAccountId());
                                        SharedPreferencesRepository.setNameForSelector("");
                                        SharedPreferencesRepository.setSmartTrackIdForSelector("");
                                        SharedPreferencesRepository.setVigiControlUserId("");
                                        SharedPreferencesRepository.setObjetiveSelectedByUser(false);
                                    } else {
                                        LogRepository.addLog("SA - VGCID: " + login.getVigiControlUserId());
                                        SharedPreferencesRepository.setTokenForSelector(login.getUserToken());
                                        SharedPreferencesRepository.setAccountIdForSelector(login.getAccountId());
                                        SharedPreferencesRepository.setNameForSelector(login.getName());
                                        SharedPreferencesRepository.setSmartTrackIdForSelector(login.getSmartTrackId());
                                        SharedPreferencesRepository.setVigiControlUserId(login.getVigiControlUserId());
                                    }
                                    // syncProcess reads back the values just saved through
                                    // SharedPreferencesRepository, so they must be stored before
                                    // it runs.
                                    syncProcess();
                                }
                            }

                        }

                        @Override//onFailure
                        public void error() {
                            // A network failure reported by the login service clears the IP and
                            // port so the next test starts from a clean configuration.
                            cleanIp();
                            hideLoading();
                            LogRepository.addLog("Unable to connect to the server, contact your provider.");
                            Toast.makeText(ServerActivity.this, getResources().getString(R.string.error_network), Toast.LENGTH_LONG).show();
                        }
                    }, inputIp.getText().toString().trim().replaceAll("\\s+", ""), Integer.valueOf(inputPuerto.getText().toString()),
                            inputTelefono.getText().toString(), RenvaTroApplication.getAppContext().getDeviceId_2(), Build.MODEL,
                            Build.MANUFACTURER, Build.VERSION.RELEASE, RenvaTroApplication.getDeviceSystem(), inputName.getText().toString());
                } catch (Exception e) {
                    // Also reached when Integer.valueOf cannot parse the port. A value such as
                    // "99999999999" passes the digit filter but is outside int range, so the toast
                    // shows the network error along with the exception message.
                    hideLoading();
                    cleanIp();
                    LogRepository.addLog("Unable to connect to the server, contact your provider.");
                    String message = e.getMessage();
                    Toast.makeText(ServerActivity.this, getResources().getString(R.string.error_network) + " | Exception: " + message, Toast.LENGTH_LONG).show();
                }
            } else {
                cleanIp();
                ActivityCompat.requestPermissions(ServerActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
            }
        } else {
            cleanIp();
            Toast.makeText(this, getResources().getString(R.string.complete_all_data), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the selector values saved after login and chooses the next screen. An empty token
     * means a single objective and opens LoginActivity. Otherwise the account list is requested
     * and its row count decides the target.
     */
    private void syncProcess() {
        userToken = SharedPreferencesRepository.getTokenForSelector();
        accountId = SharedPreferencesRepository.getAccountIdForSelector();
        accountName = SharedPreferencesRepository.getNameForSelector();
        // The account name is kept in upper case.
        accountName = accountName.toUpperCase();
        smartTrackId = SharedPreferencesRepository.getSmartTrackIdForSelector();
        if (userToken.equals("")) {
            RenvaTroApplication.getAppContext().setObjectives("SINGLE_OBJECTIVE");
            Intent intent = new Intent(ServerActivity.this, LoginActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP together with finish() means this screen does not stay
            // behind the next one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            showLoading();
            // A JSON array with two property/value pairs. The second value is taken from the
            // tip_ntipo string resource and inserted without quotes.
            String filter = "[{\"property\":\"cue_nparticion\",\"value\":\"0\"},{\"property\":\"tip_nTipo\",\"value\":"+getString(R.string.tip_ntipo)+"}]";
                sas = RetrofitClient.getCleanClient().create(ObjectiveSwitchService.class);
                sas.getAccountByDealer(userToken, filter).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // Only status 200 is handled. For any other code the error body is logged,
                        // loading is hidden and the screen stays open with no toast.
                        if (response.code() == 200) {

                            JsonArray rows = null;
                            if (response.body() != null) {
                                // Rows are read only when the body is present. Without a body,
                                // rows stays null and no objective is added.
                                rows = response.body().getAsJsonArray("rows");
                            }
                            if (rows != null) {
                                // Each row becomes an AccountObjective built from its id, name and
                                // coordinates. The row whose id equals the saved account id
                                // supplies previousAccName.
                                for (JsonElement jsonElement : rows) {
                                    JsonObject o = jsonElement.getAsJsonObject();
                                    String cue_iid = o.get("cue_iid").getAsString();
                                    String cue_cnombre = o.get("cue_cnombre").getAsString();
                                    String cue_cLatLng = o.get("cue_cLatLng").getAsString();
                                    AccountObjective objective = new AccountObjective(cue_iid, cue_cnombre, cue_cLatLng);
                                    objectives.add(objective);
                                    if (cue_iid.equals(accountId)) {
                                        previousAccName = cue_cnombre;
                                    }
                                }
                            }
                            if (objectives != null && objectives.size() > 0) {
                                LogRepository.addLog("Objetivos encontrados");
                            } else {
                                LogRepository.addLog("Sin objetivos asociados");
                            }
                            // String.valueOf stores the JSON text of the rows array, or the text
                            // "null" when no rows were read.
                            RenvaTroApplication.getAppContext().setObjectives(String.valueOf(rows));
                            // Two or more objectives open the selector, for example three rows.
                            // Zero or one opens LoginActivity directly.
                            if (objectives.size() > 1) {
                                Intent intent = new Intent(ServerActivity.this, SelectAccountActivity.class);
                                // Pass the token, account ID, name and smartTrackId to the account selector.
                                intent.putExtra(SelectAccountActivity.EXTRA_USER_TOKEN, SharedPreferencesRepository.getTokenForSelector());
                                intent.putExtra(SelectAccountActivity.EXTRA_ACCOUNT_ID, SharedPreferencesRepository.getAccountIdForSelector());
                                intent.putExtra(SelectAccountActivity.EXTRA_ACCOUNT_NAME, SharedPreferencesRepository.getNameForSelector());
                                intent.putExtra(SelectAccountActivity.EXTRA_SMARTTRACK_ID, SharedPreferencesRepository.getSmartTrackIdForSelector());
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            } else {
                                Intent intent = new Intent(ServerActivity.this, LoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            }

                        } else {
                            if (response.errorBody() != null) {
                                try {
                                    Log.e("SelectAccount", response.errorBody().string());
                                } catch (IOException e) {
                                    Log.e("SelectAccount", "Unable to read error body", e);
                                }
                            }
                        }
                        // Runs for every response, whether or not the code was 200, so the loading
                        // indicator is always dismissed here.
                        hideLoading();

                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Toast.makeText(ServerActivity.this, getResources().getString(R.string.error_conexion_login), Toast.LENGTH_LONG).show();
                        hideLoading();
                        // A failed request shows a toast and a dialog. syncProcess runs again
                        // only when the user accepts the dialog.
                        AlertDialog.Builder retryBuilder = new AlertDialog.Builder(ServerActivity.this);
                        retryBuilder.setMessage(R.string.error_conexion_login)
                                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        syncProcess();
                                    }
                                });
                        // The dialog is not shown once the activity is finishing, so it is never
                        // attached to a window that is going away.
                        if (!isFinishing()) retryBuilder.create().show();
                    }
                });
        }
    }

    /**
     * Removes the stored IP and port. It is used on every failed login path so a failed test
     * leaves no half-valid configuration.
     */
    private void cleanIp() {
        RenvaTroApplication.getAppContext().clearIpPort();
    }

    private void saveIp() {
        String ip = "";
        //get protocol and remove it from ip field
        ip = inputIp.getText().toString().trim().replaceAll("\\s+", "");
        String[] splitProtocol = ip.split("://");
        if (splitProtocol.length > 1) {
            RenvaTroApplication.getAppContext().setProtocol(splitProtocol[0]);
            ip = splitProtocol[1];
        } else {
            RenvaTroApplication.getAppContext().setProtocol(Constants.PROTOCOL_HTTP);
        }
        // Port, name and phone are stored exactly as they appear in the fields, after any cleaning
        // done by the button click.
        RenvaTroApplication.getAppContext().setIpPort(ip, inputPuerto.getText().toString(), inputName.getText().toString(),
                inputTelefono.getText().toString());
    }

    public void getDeviceId(String deviceId) {
    }

   /**
    * Each resume redraws the background and runs findAndInitViews again, so listeners are attached
    * again and the fields are refilled from the aux values and the stored configuration.
    */
   @Override
    protected void onResume() {
        super.onResume();
        setBackgroundImage();
        findAndInitViews();
    }

    /**
     * Called once a background image download finishes, so the newly downloaded image replaces the
     * current background.
     */
    @Override
    public void onImageDownloadAsyncTaskFinished() {
        setBackgroundImage();
    }

}
