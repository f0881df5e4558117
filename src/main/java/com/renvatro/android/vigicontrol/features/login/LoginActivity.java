/*
 * Runs the login screen, which authenticates a user against the server and falls back to
 * credentials cached on the device when the server can't be reached. On creation it requests the
 * account's user list, which fills userAccounts for the selfie check, and then fills the username
 * dropdown from stored logins. Pressing the login button either asks for a selfie first, with
 * authentication resuming from onPictureTaked, or calls executeAuthentication directly. A
 * successful response is cached as a UserLogin, completeLogin starts background services and waits
 * for notifyUserLogin before opening HomeActivity, and a second config request fills the selector
 * preferences and downloads the background and logo images. Failed or non-200 answers go through
 * retryAuthentication, which allows TOTAL_RETRIES extra attempts before loginOffline.
 */
package com.renvatro.android.vigicontrol.features.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.database.MetadataHelper;
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity;
import com.renvatro.android.vigicontrol.features.home.HomeActivity;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.helper.picture.PictureWrapper;
import com.renvatro.android.vigicontrol.model.Login.AuthResponse;
import com.renvatro.android.vigicontrol.model.Login.Login;
import com.renvatro.android.vigicontrol.model.Login.Row;
import com.renvatro.android.vigicontrol.model.SPImage;
import com.renvatro.android.vigicontrol.model.User;
import com.renvatro.android.vigicontrol.model.UserAccount;
import com.renvatro.android.vigicontrol.model.UserLogin;
import com.renvatro.android.vigicontrol.networking.retrofit.LoginServiceRF;
import com.renvatro.android.vigicontrol.networking.retrofit.ServiceGenerator;
import com.renvatro.android.vigicontrol.service.LoginService;
import com.renvatro.android.vigicontrol.service.connectivity.SendPacketServiceListener;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;
import com.renvatro.android.vigicontrol.utils.AppParams;
import com.renvatro.android.vigicontrol.utils.Constants;
import com.renvatro.android.vigicontrol.utils.ImageDownloadAsyncTask;
import com.renvatro.android.vigicontrol.utils.ImageDownloadAsyncTaskListener;
import com.renvatro.android.vigicontrol.utils.ToolBox;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.MultipartBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends RenvaTroActivity implements LoginViewContract, ImageDownloadAsyncTaskListener {
    /**
     * Log tag built from the class's simple name with a fixed prefix.
     */
    public static final String TAG = "@_" + LoginActivity.class.getSimpleName();
    /**
     * Holds the dialog built by showUnallocatedDialog, which stays open until the user accepts it.
     */
    private Dialog dialogUnallocatedDialog = null;
    /**
     * Extra attempts allowed after the first one. With the value 1, the user sees at most two
     * tries before the offline fallback.
     */
    private static final int TOTAL_RETRIES = 1;
    /**
     * Filled by userListResponse from the server's user list. isUserSelfieRequired reads it, so
     * before that response arrives no user needs a selfie.
     */
    private ArrayList<UserAccount> userAccounts = new ArrayList<>();

    /**
     * Request code compared in onActivityResult. Any other code is passed on to the presenter.
     */
    private static final int REQ_ACCOUNTS = 3000;
    boolean accountSelected;

    EditText inputPass;
    AutoCompleteTextView inputUser;
    private Spinner mSpObj;
    private LoginService mLoginService;
    /**
     * Kept so that onDestroy can cancel an authentication request that is still in flight.
     */
    private Call<AuthResponse> callAuthenticate = null;
    private LoginServiceRF loginService = null;
    /**
     * Captured when the login button is pressed, then reused unchanged by each retry, the offline
     * fallback and the cache entry.
     */
    private String userName;
    private String password;
    private LoginPresenter mPresenter;
    private PictureWrapper mPictureHelper;
    public static int SELFIE_END = 203;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Logs before super.onCreate, and again after it on the next line.
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate");
        // Must be assigned before findAndInitViews, because that method sends the user-list
        // request through this service.
        loginService = ServiceGenerator.getLoginServiceRF();

        // Reapplies the stored language before setContentView, so the layout is inflated in the
        // chosen language.
        RenvaTroApplication.getAppContext().setLanguage(RenvaTroApplication.getAppContext().getLanguage());
        mPictureHelper = new PictureWrapper(this);
        // The presenter gets the picture helper and then this activity as its view. Both must be
        // set before the selfie flow can call checkPermissionsAndTakePicture.
        mPresenter = new LoginPresenter(mPictureHelper);
        mPresenter.takeView(this);
        setContentView(R.layout.activity_login);
        // Runs before the views are set up, so the selector's SmartTrack id is seeded from the
        // application value only when none has been stored yet. An existing value, even an empty
        // string, is kept.
        processSmartTrackId();
        findAndInitViews();
        setBackgroundImage();
    }

    /**
     * Writes the application's SmartTrack id only when the stored selector id is null.
     */
    private void processSmartTrackId() {
        if (SharedPreferencesRepository.getSmartTrackIdForSelector() == null)
            SharedPreferencesRepository.setSmartTrackIdForSelector(RenvaTroApplication.getAppContext().getSmartTrackId());
    }

    @Override
    public void onImageDownloadAsyncTaskFinished() {
        setBackgroundImage();
    }

    /**
     * Non-cancelable prompt. Cancel only closes it, so no login happens. Accept starts the camera
     * flow, and authentication then resumes from onPictureTaked.
     */
    private void dialogSelfie() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(R.string.get_selfie);
        builder.setCancelable(false)
                .setNegativeButton(
                        getResources().getString(R.string.cancelar),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {

                                dialog.dismiss();
                            }
                        });

        builder.setCancelable(false).setPositiveButton(
                getResources().getString(R.string.aceptar),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                                        final int id) {
                        executePhotoTask();

                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

    }

    @Override
    protected void findAndInitViews() {
        try {
            // The user-list request sits inside the same try, so it is sent only if the version
            // lookup succeeds.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.textVersionNumber)).setText(versionName);
            updateUserSListRF();
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        mSpObj = (Spinner) findViewById(R.id.act_log_spinner_obj);

        inputUser = (AutoCompleteTextView) findViewById(R.id.inputUser);
        // Opens the suggestion list as soon as the field gains focus, without waiting for typed
        // text. Any exception from showDropDown is caught and printed.
        inputUser.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    try {
                        inputUser.showDropDown();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        inputPass = (EditText) findViewById(R.id.inputPass);

        Button buttonIngresar = (Button) findViewById(R.id.buttonIngresar);
        buttonIngresar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TextView) findViewById(R.id.labelClaveError)).setVisibility(View.GONE);

                // Checks the raw text. The password is never trimmed, while the username is
                // trimmed only after this check.
                if (inputPass.getText().toString().equals("") || inputUser.getText().toString().equals("")) { // Valida datos vacios
                    Toast.makeText(LoginActivity.this, getResources().getText(R.string.error_datos_incompletos_login), Toast.LENGTH_LONG).show();
                } else {
                    // Resets the retry budget for each new press, so the counter starts at attempt
                    // 1 of TOTAL_RETRIES + 1.
                    pendingRetries = TOTAL_RETRIES;
                    userName = inputUser.getText().toString().trim();
                    password = inputPass.getText().toString();

                    // Users flagged in userAccounts must take a selfie first. Otherwise the
                    // request goes out at once.
                    if (isUserSelfieRequired(userName))
                        dialogSelfie();
                    else
                        executeAuthentication();
                }


            }
        });

        Button buttonCancelar = (Button) findViewById(R.id.buttonCancelar);
        buttonCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation before ending the process.
                closeApp();
            }
        });

        // Fixed list of five labels shown in the objective spinner.
        String[] arrayObj = new String[]{"A", "B", "C", "D", "E"};
        mSpObj.setAdapter(new ArrayAdapter<String>(LoginActivity.this, R.layout.item_spinner_login_obj, arrayObj));
    }

    /**
     * Matches case-insensitively on trimmed names, so typing "GUARD01 " matches an account named
     * "guard01". The selfie is required when that account's metadata string contains the character
     * "1" anywhere. A null metadata string never requires it.
     */
    private boolean isUserSelfieRequired(String user) {
        for (UserAccount userAccount: userAccounts){
            if(userAccount.getUsuCnombre().toLowerCase().trim().contentEquals(user.toLowerCase().trim()) && userAccount.getUsuCmetadata() != null && userAccount.getUsuCmetadata().contains("1")){
                return true;
            }
        }
        return false;
    }

    private void executePhotoTask() {
        try {
            // Exceptions thrown by the presenter are caught here and shown as a generic error
            // toast, so the login screen stays usable.
            mPresenter.checkPermissionsAndTakePicture();
        } catch (Exception e) {
            e.printStackTrace();
            showToast(R.string.error);
        }
    }

    /**
     * Attempts left before the offline fallback. It is set by the login button and decremented by
     * retryAuthentication.
     */
    int pendingRetries;

    /**
     * Sends one authentication request using userName and password. The reply goes to
     * authenticationCallBack, and callAuthenticate is replaced so onDestroy cancels the latest
     * call.
     */
    void executeAuthentication() {

        // Shows the attempt number as TOTAL_RETRIES - pendingRetries + 1. With TOTAL_RETRIES = 1,
        // the first call shows 1 of 2 (pendingRetries 1) and the retry shows 2 of 2
        // (pendingRetries 0).
        showLoadingText(getResources()
                .getText(R.string.intento) + " "
                + ((TOTAL_RETRIES - pendingRetries) + 1) + " "
                + getResources().getText(R.string.of)
                + " " + (TOTAL_RETRIES + 1));
        String appVersion ;
        try {
            // Joins the app version name and the Android release with no separator between them.
            // If the lookup fails, an empty string is sent instead.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName+ Build.VERSION.RELEASE;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = "";
            e.printStackTrace();
        }


        // The stored preference picks the transport. POST sends a multipart form with URI-encoded
        // user and password plus the app version. GET passes the raw user, device id and password
        // and sends no app version.
        if (SharedPreferencesRepository.isPost()) {
            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("user", Uri.encode(userName))
                    .addFormDataPart("imei", RenvaTroApplication
                            .getAppContext().getDeviceId_2())
                    .addFormDataPart("clave",Uri.encode( password))
                    .addFormDataPart("AppVersion", appVersion)
                    .build();
            callAuthenticate = loginService.postLoginWithCredentials(requestBody);
        } else
            callAuthenticate = loginService.getLoginWithCredentials(userName,
                    RenvaTroApplication.getAppContext().getDeviceId_2(),
                    password);
        callAuthenticate.enqueue(authenticationCallBack);
    }

    /**
     * A 200 reply is handled by authenticateResponse. Only when its first row's codigo is "1" does
     * it also request the account config. Any other status, or a network failure, counts as a
     * failed attempt and goes to retryAuthentication.
     */
    Callback authenticationCallBack = new Callback<AuthResponse>() {
        @Override
        public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
            if (response.code() == 200) {
                AuthResponse authResponse = response.body();
                authenticateResponse(authResponse);
                // Repeats the success test from authenticateResponse. By this point completeLogin
                // has already been called, so the config request goes out after the login
                // notification has been sent.
                if (authResponse != null && !authResponse.getRows().isEmpty()
                        && authResponse.getRows().get(0).getCodigo().contentEquals("1"))
                    checkForVigiControlUserId();
            } else {

                retryAuthentication();
            }

        }

        @Override
        public void onFailure(Call<AuthResponse> call, Throwable t) {

            retryAuthentication();
        }
    };

    /**
     * On 200 the body is parsed into userAccounts, loading is hidden, and the dropdown is
     * refilled. On other statuses or on failure the error is only logged and the dropdown is left
     * as it was.
     */
    Callback userListCallBack = new Callback() {
        @Override
        public void onResponse(Call call, Response response) {
            if (response.code() == 200) {
                try {
                    userListResponse(response.body());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                hideLoading();
                loadUsers();
            } else {
                LogRepository.addLog("userListCallBack Unable to connect to the server, contact your provider. "+response.code());
            }
        }

        @Override
        public void onFailure(Call call, Throwable t) {
            LogRepository.addLog("userListCallBack Unable to connect to the server, contact your provider.");
        }
    };



    /**
     * A null body returns without changing anything. Rows that are empty, or whose first codigo
     * isn't "1", mean wrong credentials: the error label is shown and objective selection is
     * cleared.
     */
    private void authenticateResponse(AuthResponse authResponse) {


        if (authResponse == null) {
        } else {
            List<Row> rows = authResponse.getRows();
            if (rows.isEmpty()
                    || !rows.get(0).getCodigo().contentEquals("1")) {
                hideLoading();
                ((TextView) findViewById(R.id.labelClaveError))
                        .setVisibility(View.VISIBLE);
                SharedPreferencesRepository.setObjetiveSelectedByUser(false);
                return;
            }

            // Looks up the server's user id among the stored logins. The login is then added as a
            // new entry or edited in place, so there is one cache entry per user id.
            boolean userExistsInList = false;
            for (UserLogin item : RenvaTroApplication.getAppContext().getUserLogins()) {
                if (rows.get(0).getUserId().equals(item.getId())) {
                    userExistsInList = true;
                    break;
                }
            }
            Gson gson = new Gson();
            // Stores the whole response as JSON together with the typed username and password.
            // loginOffline later matches on these credentials and reads rows[0].usu_ntipo from
            // this JSON.
            UserLogin ul = new UserLogin(rows.get(0).getUserId(), userName, password, gson.toJson(authResponse));
            if (userExistsInList == false)
                RenvaTroApplication.getAppContext().addUserLogin(ul);
            else
                RenvaTroApplication.getAppContext().editUserLogin(ul);

            SharedPreferencesRepository.setUsuIdkey(rows.get(0).getUsuIdkey());
            // parseInt throws NumberFormatException if usu_ntipo is not an integer string.
            completeLogin(rows.get(0)
                    .getUserId(), userName, password, Integer
                    .parseInt(rows.get(0).getUsuNtipo()));
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLoginService != null)
            mLoginService.cancel();
        if (callAuthenticate != null)
            callAuthenticate.cancel();
        LogRepository.addLog("Aplication stop");
    }


    /**
     * With attempts left, it decrements the count, updates the label and resends. Otherwise it
     * hides loading and tries the cached credentials. The label is also set again inside
     * executeAuthentication with the same numbers.
     */
    void retryAuthentication() {
        if (pendingRetries > 0) {
            pendingRetries--;
            showLoadingText(getResources()
                    .getText(R.string.intento) + " "
                    + ((TOTAL_RETRIES - pendingRetries) + 1) + " "
                    + getResources().getText(R.string.of)
                    + " " + (TOTAL_RETRIES + 1));
            executeAuthentication();
        } else {
            hideLoading();
            loginOffline(userName, password);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Scans every stored login without stopping at the first match. didLogin becomes true on any
     * username match, even with a wrong password, so the connection-error toast appears only when
     * the username isn't cached at all.
     */
    private void loginOffline(String username, String password) {
        boolean didLogin = false;
        for (UserLogin item : RenvaTroApplication.getAppContext().getUserLogins()) {
            if (username.equals(item.getUser())) {
                if (password.equals(item.getPass())) {
                    // Default user type, used when the cached JSON can't be read or has no
                    // usu_ntipo in its first row.
                    int userType = Constants.USER_TYPE_NORMAL;
                    try {
                        JSONObject loginObj = new JSONObject(item.getLoginString());
                        JSONArray rows = loginObj.getJSONArray("rows");
                        JSONObject row = rows.getJSONObject(0);
                        userType = row.getInt("usu_ntipo");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    completeLogin(item.getId(), item.getUser(), item.getPass(), userType);
                } else {

                    ((TextView) findViewById(R.id.labelClaveError)).setVisibility(View.VISIBLE);
                }
                didLogin = true;
            }
        }

        if (!didLogin)
            Toast.makeText(LoginActivity.this, getResources().getText(R.string.error_conexion_login), Toast.LENGTH_LONG).show();
    }

    /**
     * Shared by online and offline login. It sets the application's user and notifies the server.
     * Only onSendComplete opens HomeActivity and finishes this screen, because onSendProgress and
     * onSendFailed do nothing.
     */
    private void completeLogin(String userId, String userName, String password, int userType) {

        User user = new User(userId, userName, password, userType);
        RenvaTroApplication.getAppContext().setUser(user);
        LogRepository.addLog("User login: "+userName);
        RenvaTroApplication.getAppContext().notifyUserLogin(userName, user.getNumericId(), new SendPacketServiceListener() {
            @Override
            public void onSendComplete(String packetId, long elapsedTime, String results) {

                hideLoading();
                // These steps run in onSendComplete, so the image assets are reloaded and the
                // background set before HomeActivity starts.
                SharedPreferencesRepository.setObjectiveSelected(true);
                RenvaTroApplication.getAppContext().loadImageAssets();
                setBackgroundImage();
                Intent intent = new Intent(LoginActivity.this, HomeActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                LoginActivity.this.startActivity(intent);
                LoginActivity.this.finish();
            }

            @Override
            public void onSendProgress(int c) {

            }

            @Override
            public void onSendFailed(String packedId, long elapsedTime) {

            }
        });

        // Services start right after the notification is queued, without waiting for its result.
        // The man-alive service runs for every user type when its setting is 1.
        if (RenvaTroApplication.getAppContext().getManAliveEnabled() == 1) {
            RenvaTroApplication.getAppContext().startManAliveConfigService();
        }
        // Superior users skip the no-move service (setting 1) and the location report service
        // (tracking setting 2).
        if (userType != Constants.USER_TYPE_SUPERIOR) {

            if (RenvaTroApplication.getAppContext().getNoMoveEnabled() == 1) {
                RenvaTroApplication.getAppContext().startNoMoveService();
            }
            if (RenvaTroApplication.getAppContext().getTrackingEnabled() == 2) {
                RenvaTroApplication.getAppContext().startGeoLocationReportService();
            }
        }


        // When both the VigiControl user id and the selector account id are non-empty, the
        // objective is marked as chosen by the user.
        if (SharedPreferencesRepository.getVigiControlUserId() != null && !SharedPreferencesRepository.getVigiControlUserId().equals("")
                && SharedPreferencesRepository.getAccountIdForSelector() != null && !SharedPreferencesRepository.getAccountIdForSelector().equals(""))
            if (!SharedPreferencesRepository.getObjectiveSelectedByUser())
                SharedPreferencesRepository.setObjetiveSelectedByUser(true);

    }


    /**
     * Builds a JSON filter on the account id. For account id 42 it sends
     * [{"property":"usu_iidcuenta","value":42}]. The id is inserted unquoted.
     */
    private void updateUserSListRF() {
        String filter = "[{\"property\":\"usu_iidcuenta\",\"value\":" + RenvaTroApplication.getAppContext().getAccountId() + "}]";

        Call call = loginService.getUserList(filter);

        call.enqueue(userListCallBack);
    }

    /**
     * Serializes the Retrofit body back to JSON with Gson and reads its "rows" array. Each row
     * that parses becomes a UserAccount appended to userAccounts. Rows that fail with either
     * exception are printed and skipped, while a missing "rows" key throws to the caller.
     */
    private void userListResponse(Object body) throws JSONException {
        Gson gson = new Gson();
        JSONObject responseJson = new JSONObject(gson.toJson(body));

        List<UserLogin> userList = RenvaTroApplication.getAppContext().getUserLogins();
        ArrayList<Row> rows = new ArrayList<Row>();
        JSONArray jsonArray = responseJson.getJSONArray("rows");
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                userAccounts.add(new Gson().fromJson(jsonArray.getJSONObject(i)
                        .toString(), UserAccount.class));
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    ArrayList<String> users;

    /**
     * The dropdown lists usernames from the logins stored on the device, not the server list.
     */
    void loadUsers() {

        List<UserLogin> userList = RenvaTroApplication.getAppContext().getUserLogins();
        users = new ArrayList<String>();

        for (int i = 0; i < userList.size(); i++) {
            users.add(userList.get(i).getUser());
        }
        Log.d("Users", users.toString());
        // Sorts without regard to case, so "bob" and "Alice" end up as "Alice", "bob".
        Collections.sort(users, new Comparator<String>() {
            public int compare(String a, String b) {
                return a.compareToIgnoreCase(b);
            }
        });
        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_dropdown_item_1line, users);
        inputUser.setAdapter(adapter);
    }

    /**
     * Confirmation dialog. "No" closes it and nothing else happens. "Yes" calls System.exit(0),
     * which ends the whole process and not just this activity.
     */
    private void closeApp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(R.string.salir);
        builder.setCancelable(false)
                .setNegativeButton(
                        getResources().getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {


                            }
                        });

        builder.setCancelable(false).setPositiveButton(
                getResources().getString(R.string.si),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                                        final int id) {
                        System.exit(0);

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Requests the account configuration using the JSON built by HomeActivity.getJsonConfig. The
     * reply is handled by loginCallBack.
     */
    protected void checkForVigiControlUserId() {
        Call call = loginService.getLoginConfig(HomeActivity.getJsonConfig(this));

        call.enqueue(loginCallBack);
    }

    /**
     * On 200 it reads metadata, sets the token flags, fills or clears the selector preferences,
     * and then downloads three images. Non-200 responses and failures are only logged.
     */
    Callback loginCallBack = new Callback() {
        @Override
        public void onResponse(Call call, Response response) {
            if (response.code() == 200) {
                // When the body is null, or processLoginResponse returns false, the unallocated
                // dialog is shown. Processing then continues below, because no return follows the
                // dialog.
                MetadataHelper metadataHelper = new MetadataHelper(LoginActivity.this,  true, LoginActivity.this);
                if(response.body() != null && metadataHelper.processLoginResponse(response.body())){
                    Log.i(TAG, "Se obtuvo la metadata");
                } else {
                    LogRepository.addLog("Unallocated account, contact your provider.");
                    showUnallocatedDialog();
                }
                Login vigiControlInfoResponse = null;
                Gson gson = new Gson();
                try {
                    if (response.body() != null) {
                        String jsonResp = gson.toJson(response.body());
                        JSONObject responseObj = new JSONObject(jsonResp);

                        vigiControlInfoResponse = new Login(responseObj);

                        // Clears the logged-out flag whenever a body is present.
                        RenvaTroApplication.getAppContext().setuserLogOut(false);
                        // An empty token, or one equal to AppParams.OAUTH, sets hasAwcc to false
                        // and any other token sets it to true. A null token leaves the flag
                        // unchanged.
                        if (vigiControlInfoResponse.getUserToken() != null) {
                            if (vigiControlInfoResponse.getUserToken().isEmpty() || vigiControlInfoResponse.getUserToken().equals(AppParams.OAUTH)) {
                                RenvaTroApplication.getAppContext().setHasAwcc(false);
                            } else {
                                RenvaTroApplication.getAppContext().setHasAwcc(true);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A null body, or a JSONException while reading it, leaves the response null. The
                // step is then logged and no selector values or images are touched.
                if (vigiControlInfoResponse == null) {
                    LogRepository.addLog("Unallocated account, contact your provider.");
                    return;
                } else if (vigiControlInfoResponse.getVigiControlUserId() == null || vigiControlInfoResponse.getVigiControlUserId().equals("")) {
                    LogRepository.addLog("LA - Sin VGCID");
                    SharedPreferencesRepository.setTokenForSelector("");
                    SharedPreferencesRepository.setAccountIdForSelector("");
                    SharedPreferencesRepository.setNameForSelector("");
                    SharedPreferencesRepository.setSmartTrackIdForSelector("");
                    SharedPreferencesRepository.setVigiControlUserId("");
                    SharedPreferencesRepository.setObjetiveSelectedByUser(false);
                } else {
                    LogRepository.addLog("LA - VGCID: "+vigiControlInfoResponse.getVigiControlUserId());
                    SharedPreferencesRepository.setTokenForSelector(vigiControlInfoResponse.getUserToken());
                    SharedPreferencesRepository.setAccountIdForSelector(vigiControlInfoResponse.getAccountId());
                    SharedPreferencesRepository.setNameForSelector(vigiControlInfoResponse.getName());
                    SharedPreferencesRepository.setSmartTrackIdForSelector(vigiControlInfoResponse.getSmartTrackId());
                    SharedPreferencesRepository.setVigiControlUserId(vigiControlInfoResponse.getVigiControlUserId());
                }


                // Each image URL is the server image base plus a fixed suffix. The old background
                // keeps its suffix as is and uses last argument 0. The new background and the logo
                // pass their suffix through ToolBox.setDPI and use 1.
                String contentImage = AppParams.PATH_IMAGE_BACKGROUND_OLD;
                String urlImage = vigiControlInfoResponse.getImage() + AppParams.URL_IMAGE_BACKGROUND_OLD;
                SPImage image = new SPImage("", contentImage, urlImage, 0);

                contentImage = AppParams.PATH_IMAGE_BACKGROUND;
                urlImage = vigiControlInfoResponse.getImage() + ToolBox.setDPI(AppParams.URL_IMAGE_BACKGROUND);
                SPImage image2 = new SPImage("", contentImage, urlImage, 1);

                contentImage = AppParams.PATH_IMAGE_LOGO;
                urlImage = vigiControlInfoResponse.getImage() + ToolBox.setDPI(AppParams.URL_IMAGE_LOGO);
                SPImage image3 = new SPImage("", contentImage, urlImage, 1);

                // On API 12 and below execute is called directly. Newer levels use the thread pool
                // so the task runs in parallel with other AsyncTasks. Completion comes back
                // through onImageDownloadAsyncTaskFinished.
                if (Build.VERSION.SDK_INT <= 12)
                    new ImageDownloadAsyncTask(LoginActivity.this).execute(
                            image, image2, image3);
                else
                    new ImageDownloadAsyncTask(LoginActivity.this).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, image, image2, image3);

            } else {
                LogRepository.addLog("Unable to connect to the server, contact your provider.");
            }
        }


        // Only the accept button closes it, and accepting finishes the login activity. Touching
        // outside the dialog is disabled as well.
        public void showUnallocatedDialog() {

            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
            builder
                    .setMessage(R.string.nak_message);
            builder.setCancelable(false)
                    .setPositiveButton(
                            R.string.aceptar,
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog,
                                                    final int id) {
                                    LoginActivity.this.finish();
                                    return;
                                }
                            });

            dialogUnallocatedDialog = builder.create();
            dialogUnallocatedDialog.setCanceledOnTouchOutside(false);
            dialogUnallocatedDialog.show();
        }

        @Override
        public void onFailure(Call call, Throwable t) {
            LogRepository.addLog("Unable to connect to the server, contact your provider.");
        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The accounts request only records whether the user confirmed or cancelled. Every other
        // request code, including the camera result, goes to the presenter. super is called in
        // both cases.
        if (requestCode == REQ_ACCOUNTS) {
            if (resultCode == RESULT_OK) {
                accountSelected = true;
            }
            if (resultCode == RESULT_CANCELED) {
                accountSelected = false;
            }
        } else
            mPresenter.onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void showLoader(boolean show) {

    }

    @Override
    public void showUploadingSnackbar(int snackbartype, int stringId, int actionid) {
        // Only type 506 maps to a snackbar, which explains the denied permission. Other types, and
        // the string and action ids, are ignored.
        switch (snackbartype) {
            case 506:
                showSnackbarPermission();
                break;

        }
    }

    private void showSnackbarPermission() {
        // The action opens this app's system details page in a new task, so the user can grant the
        // permission there.
        showSnackbarLong(R.string.permission_denied_explanation, R.string.settings,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setAction(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package",
                                LoginActivity.this.getPackageName(), null);
                        intent.setData(uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
    }

    private void showSnackbarLong(int stringId, int actionStringId, View.OnClickListener listener) {
        // Attached to the activity's root content view, so it shows whatever layout is inflated.
        Snackbar.make(findViewById(android.R.id.content),
                getResources().getString(stringId),
                Snackbar.LENGTH_LONG)
                .setAction(getString(actionStringId), listener).show();
    }

    @Override
    public void showToast(int msgId) {
        Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPictureTaked(File imgFile) {
        if (imgFile.exists()) {
            ImageView myImage = findViewById(R.id.ivSelfie);
            Glide.with(this).load(imgFile).into(myImage);
             new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPresenter.checkBtnReportAndSend();
                    executeAuthentication();
                }
            }, 1500);
        }
    }

    @Override
    public void finishActivity() {

    }
}
