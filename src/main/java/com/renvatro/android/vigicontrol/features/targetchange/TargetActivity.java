/*
 * Lets a signed-in user pick a target account (objective) from a list fetched from the server,
 * switch the device to it, and then log in again with the credentials passed in the launching
 * intent. onCreate reads the intent extras and calls syncProcess, which fills the spinner. The
 * select button sends setAccount, fetches that account's users into userAccounts and, on success,
 * stores the choice and calls login. Authentication is tried online up to TOTAL_RETRIES + 1 times
 * through authenticationCallBack and retryAuthentication, then falls back to loginOffline against
 * stored UserLogin records. completeLogin starts background services and, once the login packet is
 * sent, either asks for a selfie through the LoginPresenter or opens HomeActivity.
 */
package com.renvatro.android.vigicontrol.features.targetchange;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity;
import com.renvatro.android.vigicontrol.features.home.HomeActivity;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.features.login.LoginActivity;
import com.renvatro.android.vigicontrol.features.login.LoginPresenter;
import com.renvatro.android.vigicontrol.features.login.LoginViewContract;
import com.renvatro.android.vigicontrol.helper.picture.PictureWrapper;
import com.renvatro.android.vigicontrol.model.AccountObjective;
import com.renvatro.android.vigicontrol.model.Login.AuthResponse;
import com.renvatro.android.vigicontrol.model.Login.Row;
import com.renvatro.android.vigicontrol.model.User;
import com.renvatro.android.vigicontrol.model.UserAccount;
import com.renvatro.android.vigicontrol.model.UserLogin;
import com.renvatro.android.vigicontrol.networking.retrofit.LoginServiceRF;
import com.renvatro.android.vigicontrol.networking.retrofit.ObjectiveSwitchService;
import com.renvatro.android.vigicontrol.networking.retrofit.RetrofitClient;
import com.renvatro.android.vigicontrol.networking.retrofit.ServiceGenerator;
import com.renvatro.android.vigicontrol.service.connectivity.SendPacketServiceListener;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;
import com.renvatro.android.vigicontrol.utils.Constants;
import com.renvatro.android.vigicontrol.utils.ImageDownloadAsyncTaskListener;

import java.io.File;
import java.io.IOException;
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

/**
 * Acts as the view that LoginPresenter drives and as the listener told when a background image
 * download finishes.
 */
public class TargetActivity extends RenvaTroActivity implements LoginViewContract, ImageDownloadAsyncTaskListener {

    /**
     * Intent extra keys read in onCreate; EXTRA_ACCOUNT_NAME must be present because its value is
     * upper-cased right away.
     */
    public static String EXTRA_ACCOUNT_ID = "EXTRA_ACCOUNT_ID";
    public static String EXTRA_ACCOUNT_NAME = "EXTRA_ACCOUNT_NAME";
    public static String EXTRA_SMARTTRACK_ID = "EXTRA_SMARTTRACK_ID";
    public static String EXTRA_USER_TOKEN = "USER_TOKEN";

    /**
     * Intent extra keys for the credentials that login, executeAuthentication and loginOffline
     * reuse for every attempt.
     */
    public static String USER_NAME = "USER_NAME";
    public static String USER_PASS = "USER_PASS";
    /**
     * Extra key under which the chosen account id is handed to HomeActivity.
     */
    public static final String newAccount = "NEW_ACCOUNT";
    /**
     * Request code for the account picker result handled in onActivityResult.
     */
    private static final int REQ_ACCOUNTS = 3000;


    /**
     * accountId starts as the launching account and is replaced by the spinner choice on select;
     * accountNameForLogin keeps that choice's name for the rejected-login path.
     */
    private String accountId, accountNameForLogin = "", smartTrackId = "", userToken = "";
    private String accountName = "";

    private String lastUserName = "";
    private String lastUserPass = "";
    /**
     * Online attempts still allowed after the current one; login resets it to TOTAL_RETRIES and
     * retryAuthentication counts it down to zero before switching to offline login.
     */
    int pendingRetries;
    /**
     * With a value of 1 there are two online attempts in total, shown as 1 of 2 and then 2 of 2.
     */
    private final int TOTAL_RETRIES = 1;
    private View vieContentPage;

    /**
     * Rebuilt for each request: the list fetch uses the clean client, while setAccount uses the
     * regular client.
     */
    private ObjectiveSwitchService sas = null;
    private Spinner spObjectives = null;
    private Button btnSelect = null;
    /**
     * Name of the listed account whose id equals accountId, used to build the item that
     * fillSpinner preselects.
     */
    private String previousAccName = "";

    private double latitud = 0;
    private double longitud = 0;

    /**
     * Request code of the selfie capture; its result is passed to the presenter.
     */
    public static int SELFIE_END = 203;

    private LoginServiceRF loginService = null;
    /**
     * Holds the most recent authentication call; each attempt replaces it.
     */
    private Call<AuthResponse> callAuthenticate = null;
    /**
     * Users of the chosen account, filled by the user list response and read by
     * isUserSelfieRequired; rows are appended on each response.
     */
    private ArrayList<UserAccount> userAccounts = new ArrayList<>();
    boolean accountSelected;

    private PictureWrapper mPictureHelper;
    /**
     * The presenter receives the picture helper and is attached to this view before the first
     * request goes out.
     */
    private LoginPresenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loginService = ServiceGenerator.getLoginServiceRF();
        setContentView(R.layout.activity_target);

        // Each extra is read without a default, so a missing one stays null.
        userToken = getIntent().getStringExtra(EXTRA_USER_TOKEN);
        accountId = getIntent().getStringExtra(EXTRA_ACCOUNT_ID);
        accountName = getIntent().getStringExtra(EXTRA_ACCOUNT_NAME);
        accountName = accountName.toUpperCase();
        smartTrackId = getIntent().getStringExtra(EXTRA_SMARTTRACK_ID);

        lastUserName = getIntent().getStringExtra(USER_NAME);
        lastUserPass = getIntent().getStringExtra(USER_PASS);

        // Instance the account picture helper to take a picture.
        mPictureHelper = new PictureWrapper(this);

        // Instance of the contract.
        mPresenter = new LoginPresenter(mPictureHelper);

        // Attach the view and presenter
        mPresenter.takeView(this);

        // The list request starts before the views are looked up; fillSpinner finds the spinner
        // itself, which works because setContentView has already run.
        syncProcess();

        // find all views...
        findAndInitViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetches the list on resume only when the inherited loading view is GONE, so a resume
        // while it is shown does not start another fetch.
        if (mViewLoading.getVisibility() == View.GONE) {
            syncProcess();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result codes other than RESULT_OK and RESULT_CANCELED leave accountSelected unchanged.
        if (requestCode == REQ_ACCOUNTS) {
            // returning from account picker
            if (resultCode == RESULT_OK) {
                accountSelected = true;
            }
            if (resultCode == RESULT_CANCELED) {
                accountSelected = false;
            }
        } else if (requestCode != SELFIE_END) {
            mPresenter.onActivityResult(this, requestCode, resultCode, data);
        }

        if (requestCode == SELFIE_END) {
            mPresenter.onActivityResult(this, requestCode, resultCode, data);

        }
        // The base class still sees every result after this handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void syncProcess() {
        showLoading();
        // Filter list sent as JSON text: partition 0 and the account type from the tip_ntipo
        // resource, which is inserted unquoted and so must be a valid JSON value such as a number.
        String filters = "[{\"property\":\"cue_nparticion\",\"value\":\"0\"},{\"property\":\"tip_nTipo\",\"value\":" + getString(R.string.tip_ntipo) + "}]";

        sas = RetrofitClient.getCleanClient().create(ObjectiveSwitchService.class);
        sas.getAccountByDealer(userToken, filters)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // Only HTTP 200 fills the spinner; any other status just logs the error
                        // body, so spObjectives can remain null.
                        if (response.code() == 200) {
                            JsonArray JsAccounts = new JsonArray();
                            // A missing body or rows array gives an empty list, and the spinner is
                            // still filled, with no items.
                            if (response.body() != null && response.body().getAsJsonArray("rows") != null) {
                                JsAccounts = response.body().getAsJsonArray("rows");
                            }
                            List<AccountObjective> listAccounts = new ArrayList<>();
                            for (JsonElement JElement : JsAccounts) {
                                JsonObject JObject = JElement.getAsJsonObject();
                                // Each row must carry cue_iid, cue_cnombre and cue_cLatLng; an
                                // absent member makes get return null and the read throws.
                                String id = JObject.get("cue_iid").getAsString();
                                String name = JObject.get("cue_cnombre").getAsString();
                                String cue_clatLng = JObject.get("cue_cLatLng").getAsString();

                                AccountObjective acc = new AccountObjective(id, name, cue_clatLng);
                                listAccounts.add(acc);

                                // Remembers the name of the account currently in use so
                                // fillSpinner can build a matching item.
                                if (id.equals(accountId))
                                    previousAccName = name;
                            }

                            if (listAccounts.size() > 0) {
                                LogRepository.addLog("Objetivos encontrados");
                            } else {
                                LogRepository.addLog("Sin objetivos asociados");
                            }
                            fillSpinner(listAccounts);
                        } else {
                            if (response.errorBody() != null) {
                                try {
                                    Log.e("SelectAccount", response.errorBody().string());
                                } catch (IOException e) {
                                    Log.e("SelectAccount", "Unable to read error body", e);
                                }
                            }
                        }
                        // Runs for both the 200 and the error-status branch.
                        hideLoading();
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Toast.makeText(TargetActivity.this, getResources().getString(R.string.error_conexion_login), Toast.LENGTH_LONG).show();
                        hideLoading();
                        // After a failure the toast shows once, and the request is sent again when
                        // the user taps select.
                    }
                });
    }

    private void fillSpinner(List<AccountObjective> listAccounts) {
        // ArrayAdapter shows each item through AccountObjective's toString.
        ArrayAdapter<AccountObjective> spinner_adapter = new ArrayAdapter<AccountObjective>(this, android.R.layout.simple_spinner_item, listAccounts);
        spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spObjectives = (Spinner) findViewById(R.id.act_select_spinner_obj);
        spObjectives.setAdapter(spinner_adapter);

        // Preselects the current account by looking up an item built from accountId and
        // previousAccName; indexOf compares through AccountObjective.equals.
        if (accountId != null && !accountId.equals("")) {
            int pos = listAccounts.indexOf(new AccountObjective(accountId, previousAccName));
            spObjectives.setSelection(pos);
        }
    }

    @Override
    protected void findAndInitViews() {

        // Shows the app's version name; a lookup failure only prints the stack trace.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            TextView textVersionName = (TextView) findViewById(R.id.textVersionNumber);
            textVersionName.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        btnSelect = (Button) findViewById(R.id.act_select_btn_select);
        vieContentPage = findViewById(R.id.vieContentPage);

        // Two application bitmaps may set the page background; when both exist the second call
        // wins, and setBackgroundImage then runs as it does again after an image download.
        BitmapDrawable bmpBackgroundImage = RenvaTroApplication.getAppContext().getBGImageBitmap();
        if (bmpBackgroundImage != null) {
            vieContentPage.setBackgroundDrawable(bmpBackgroundImage);
        }

        BitmapDrawable bmpBakgroundImage = RenvaTroApplication.getAppContext().getBakgroundImageBitmap();
        if (bmpBakgroundImage != null) {
            vieContentPage.setBackgroundDrawable(bmpBakgroundImage);
        }

        setBackgroundImage();

        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner exists only after a successful list response; until then a tap
                // fetches the list again instead of selecting.
                if (spObjectives == null) {
                    syncProcess();
                    return;
                }
                // getSelectedItem gives null for an empty list, and then the tap does nothing.
                final AccountObjective ao = (AccountObjective) spObjectives.getSelectedItem();
                if (ao != null) {
                    final String id = ao.getAccountId();

                    sas = RetrofitClient.getClient().create(ObjectiveSwitchService.class);
                    Call<JsonObject> call = sas.setAccount(id, smartTrackId);
                    // accountId and the name change before the server answers, so the user list
                    // request and a later rejected login both use the new account even when
                    // setAccount fails.
                    accountId = id;
                    accountNameForLogin = ao.getAccountName();
                    // Fetches the new account's users alongside setAccount; its rows are what
                    // isUserSelfieRequired checks when the login completes.
                    updateUserSListRF();
                    showLoading();

                    call.enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            // Success needs a body whose success member is true; a missing body, a
                            // missing member or false all count as failure.
                            boolean successResponse = response.body() != null && response.body().has("success") && response.body().get("success").getAsBoolean();
                            hideLoading();
                            if (successResponse) {
                                // Stores the chosen id, marks the objective as picked by the user
                                // and saves the account's coordinates.
                                SharedPreferencesRepository.setAccountIdForSelector(id);
                                SharedPreferencesRepository.setObjetiveSelectedByUser(true);
                                SharedPreferencesRepository.setLatLngAccount(ao.getCuecLatLng());
                                Intent result = new Intent();
                                result.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                // The result is delivered when this activity finishes, which
                                // happens later on one of the login paths.
                                setResult(RESULT_OK, result);

                                // Logs in again with the credentials from the launching intent.
                                login();

                            } else {
                                Toast.makeText(TargetActivity.this, getResources().getString(R.string.error_conexion_login), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            Toast.makeText(TargetActivity.this, getResources().getString(R.string.error_conexion_login), Toast.LENGTH_LONG).show();
                            // Unlike a non-success response, a transport failure also clears the
                            // objective-selected flag.
                            SharedPreferencesRepository.setObjetiveSelectedByUser(false);
                            hideLoading();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void showLoading() {
        super.showLoading();
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
    }

    ArrayList<String> users;

    /**
     * Collects the user names of all stored logins into the users field, sorted without regard to
     * case, e.g. bob and Ann become Ann, bob.
     */
    void loadUsers() {
        List<UserLogin> list = RenvaTroApplication.getAppContext().getUserLogins();
        users = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            users.add(list.get(i).getUser());
        }
        Log.d("Users", users.toString());
        Collections.sort(users, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareToIgnoreCase(o2);
            }
        });
        ArrayAdapter<String> adapterUsers = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, users);
    }

    /**
     * On 200 the body is parsed into userAccounts, then loading is hidden and stored names
     * reloaded; other statuses and transport failures are only logged.
     */
    Callback userListCallBack = new Callback() {
        @Override
        public void onResponse(Call call, Response response) {
            if (response.code() == 200) {
                try {
                    // A body that does not parse as expected is printed, and the loading and name
                    // steps still run.
                    userListResponse(response.body());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                hideLoading();
                loadUsers();
            } else {
                LogRepository.addLog("userListCallBack Unable to connect to the server, contact your provider. " + response.code());
            }
        }

        @Override
        public void onFailure(Call call, Throwable t) {
            LogRepository.addLog("userListCallBack Unable to connect to the server, contact your provider.");
        }
    };

    private void updateUserSListRF() {
        // accountId is inserted unquoted, so it must be numeric text to keep valid JSON; e.g. 42
        // gives [{"property":"usu_iidcuenta","value":42}].
        String filters = "[{\"property\":\"usu_iidcuenta\",\"value\":" + accountId + "}]";
        loginService.getUserList(filters).enqueue(userListCallBack);
    }

    private void userListResponse(Object response) throws JSONException {
        Gson g = new Gson();
        // Serializes the body back to JSON with Gson and reparses it with org.json, so any body
        // type works if it has a rows array; a missing rows array throws JSONException to the
        // caller.
        JSONObject jo = new JSONObject(g.toJson(response));
        List<UserLogin> list = RenvaTroApplication.getAppContext().getUserLogins();
        ArrayList<String> users = new ArrayList<>();
        JSONArray rows = jo.getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            try {
                // A row that fails to map to UserAccount is skipped and the remaining rows are
                // still added.
                UserAccount ua = g.fromJson(rows.getJSONObject(i).toString(), UserAccount.class);
                userAccounts.add(ua);
            } catch (JsonSyntaxException ex) {
                ex.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void executePhotoTask() {
        try {
            // Any exception from the permission check or capture start is caught here and routed
            // to showToast.
            mPresenter.checkPermissionsAndTakePicture();
        } catch (Exception localException) {
            localException.printStackTrace();
            showToast(R.string.error);
        }
    }

    private void dialogSelfie() {
        // The dialog cannot be cancelled, so the user must press a button; Cancel only dismisses
        // it, and with back consumed the user stays on this screen, while Accept starts the photo
        // flow through the presenter.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.get_selfie);
        builder.setCancelable(false)
                .setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        executePhotoTask();
                    }
                });
        builder.create().show();
    }

    /**
     * Compares names after trimming and lower-casing, e.g. " Ana " matches "ana"; a match needs a
     * selfie when its metadata text contains the character 1 anywhere. If the user list has not
     * arrived yet, the answer is false.
     */
    private boolean isUserSelfieRequired(String userCallback) {

        for (UserAccount ua : userAccounts) {
            String username = ua.getUsuCnombre().toLowerCase().trim();
            if (username.contentEquals(userCallback.toLowerCase().trim())) {
                if (ua.getUsuCmetadata() != null) {
                    if (ua.getUsuCmetadata().contains("1")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Resets the retry budget, then sends the first online attempt; executeAuthentication sends
     * the same request without that reset.
     */
    private void login() {
        pendingRetries = TOTAL_RETRIES;
        // Shows attempt (TOTAL_RETRIES - pendingRetries) + 1 of TOTAL_RETRIES + 1, which here is 1
        // of 2.
        showLoadingText(getResources().getText(R.string.intento) + " " + String.valueOf(((TOTAL_RETRIES - pendingRetries) + 1)) + " " + getResources().getText(R.string.of) + " " + String.valueOf((TOTAL_RETRIES + 1)));
        // POST sends a multipart form with the URI-encoded name and password plus the device id;
        // the GET variant passes the values unencoded to the service.
        if (SharedPreferencesRepository.isPost()) {

            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("user", Uri.encode(lastUserName))
                    .addFormDataPart("imei", RenvaTroApplication.getAppContext().getDeviceId_2())
                    .addFormDataPart("clave", Uri.encode(lastUserPass))
                    .build();

            callAuthenticate = loginService.postLoginWithCredentials(requestBody);
            callAuthenticate.enqueue(authenticationCallBack);

        } else {
            callAuthenticate = loginService.getLoginWithCredentials(lastUserName, RenvaTroApplication.getAppContext().getDeviceId_2(), lastUserPass);
            callAuthenticate.enqueue(authenticationCallBack);
        }
    }

    private void authenticateResponse(AuthResponse object) {
        // A null body is ignored. Only a first row with codigo 1 counts as success; an empty row
        // list or any other code takes the rejected path.
        if (object != null) {
            boolean userExist = false;
            List<Row> lbt = object.getRows();
            if (!lbt.isEmpty() && lbt.get(0).getCodigo().contentEquals("1")) {
                // Looks for a stored login with the returned user id to decide between adding and
                // editing; the whole response is saved as JSON so loginOffline can later read
                // usu_ntipo from it.
                for (UserLogin user : RenvaTroApplication.getAppContext().getUserLogins()) {

                    if (lbt.get(0).getUserId().equals(user.getId())) {
                        userExist = true;
                        break;
                    }
                }
                Gson gson = new Gson();
                UserLogin user = new UserLogin(lbt.get(0).getUserId(), lastUserName, lastUserPass, gson.toJson(object));
                if (!userExist) {
                    RenvaTroApplication.getAppContext().addUserLogin(user);
                } else {
                    RenvaTroApplication.getAppContext().editUserLogin(user);
                }
                SharedPreferencesRepository.setUsuIdkey(lbt.get(0).getUsuIdkey());
                // usu_ntipo must be integer text, or parseInt throws NumberFormatException.
                completeLogin(lbt.get(0).getUserId(), lastUserName, lastUserPass, Integer.parseInt(lbt.get(0).getUsuNtipo()));
                mPresenter.checkBtnReportAndSend();

            } else {
                // Rejected: shows the password error, still records the chosen account as the
                // selector objective, then returns to LoginActivity with CLEAR_TOP and finishes
                // this screen.
                hideLoading();
                TextView errorLabelLogin = (TextView) findViewById(R.id.labelClaveError);
                errorLabelLogin.setVisibility(View.VISIBLE);

                SharedPreferencesRepository.setAccountIdForSelector(accountId);
                SharedPreferencesRepository.setObjetiveSelectedByUser(true);
                RenvaTroApplication.getAppContext().setOBJECTIVE(accountNameForLogin);

                startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
        }
    }

    /**
     * A non-200 status and a transport failure are handled alike: both use up a retry or fall back
     * to offline login.
     */
    Callback<AuthResponse> authenticationCallBack = new Callback<AuthResponse>() {
        @Override
        public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
            if (response.code() == 200) {
                AuthResponse object = response.body();
                authenticateResponse(object);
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
     * With TOTAL_RETRIES 1: the first failure drops pendingRetries from 1 to 0 and sends attempt 2
     * of 2; the second failure finds 0 and calls loginOffline with the intent credentials.
     */
    void retryAuthentication() {
        if (pendingRetries > 0) {
            pendingRetries--;
            showLoadingText(getResources().getText(R.string.intento) + " " + String.valueOf(((TOTAL_RETRIES - pendingRetries) + 1)) + " " + getResources().getText(R.string.of) + " " + String.valueOf((TOTAL_RETRIES + 1)));
            executeAuthentication();
        } else {
            hideLoading();
            loginOffline(lastUserName, lastUserPass);
        }
    }

    /**
     * Shared end of online and offline login: sets the current user, sends the login notification
     * and starts services by their configuration flags. Navigation waits for onSendComplete.
     */
    private void completeLogin(String userId, String user, String password, int userType) {
        User userObj = new User(userId, user, password, userType);

        RenvaTroApplication.getAppContext().setUser(userObj);
        LogRepository.addLog("User login: " + user);

        RenvaTroApplication.getAppContext().notifyUserLogin(user, userObj.getNumericId(), new SendPacketServiceListener() {
            @Override
            public void onSendComplete(String packetUuid, long messageId, String result) {
                // Checks lastUserName, the name from the intent, rather than the user parameter.
                if (isUserSelfieRequired(lastUserName)) {
                    //selfie
                    dialogSelfie();
                } else {
                    Intent intenthome = new Intent(TargetActivity.this, HomeActivity.class);
                    intenthome.putExtra(newAccount, accountId);
                    startActivity(intenthome);
                    finish();
                }
            }

            // Progress and failed sends are ignored; only a completed send moves the user on.
            @Override
            public void onSendProgress(int queued) {

            }

            @Override
            public void onSendFailed(String packetUuid, long messageIdOrTime) {

            }
        });

        // The man-alive configuration service starts for every user type when its flag is 1.
        if (RenvaTroApplication.getAppContext().getManAliveEnabled() == 1) {
            RenvaTroApplication.getAppContext().startManAliveConfigService();
        }

        if (userType != Constants.USER_TYPE_SUPERIOR) { // No move and Geolocation Services are for normal users
            // The no-move service starts when its flag is 1.
            if (RenvaTroApplication.getAppContext().getNoMoveEnabled() == 1) {
                RenvaTroApplication.getAppContext().startNoMoveService();
            }

            if (RenvaTroApplication.getAppContext().getTrackingEnabled() == 2) {
                // force activation of the Geolocation Service to report to cloud
                RenvaTroApplication.getAppContext().startGeoLocationReportService();
            }
        }

        // When both a VigiControl user id and a selector account id are stored and non-empty, the
        // objective-selected flag is forced to true.
        if (SharedPreferencesRepository.getVigiControlUserId() != null && !SharedPreferencesRepository.getVigiControlUserId().equals("")) {
            if (SharedPreferencesRepository.getAccountIdForSelector() != null && !SharedPreferencesRepository.getAccountIdForSelector().equals("")) {
                if (!SharedPreferencesRepository.getObjectiveSelectedByUser()) {
                    SharedPreferencesRepository.setObjetiveSelectedByUser(true);
                }
            }
        }
    }

    /**
     * Retry path: same request as login, without resetting pendingRetries, so the shown number
     * reflects attempts already used.
     */
    void executeAuthentication() {
        showLoadingText(getResources().getText(R.string.intento) + " " + String.valueOf(((TOTAL_RETRIES - pendingRetries) + 1)) + " " + getResources().getText(R.string.of) + " " + String.valueOf((TOTAL_RETRIES + 1)));
        if (SharedPreferencesRepository.isPost()) {

            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("user", Uri.encode(lastUserName))
                    .addFormDataPart("imei", RenvaTroApplication.getAppContext().getDeviceId_2())
                    .addFormDataPart("clave", Uri.encode(lastUserPass))
                    .build();

            callAuthenticate = loginService.postLoginWithCredentials(requestBody);
            callAuthenticate.enqueue(authenticationCallBack);

        } else {
            callAuthenticate = loginService.getLoginWithCredentials(lastUserName, RenvaTroApplication.getAppContext().getDeviceId_2(), lastUserPass);
            callAuthenticate.enqueue(authenticationCallBack);
        }
    }

    /**
     * Checks the intent credentials against the stored logins; each stored entry with that name is
     * handled in turn, and no entry with that name shows the connection error toast.
     */
    private void loginOffline(String user, String password) {
        boolean existUser = false;
        for (UserLogin userI : RenvaTroApplication.getAppContext().getUserLogins()) {
            if (user.equals(userI.getUser())) {
                if (password.equals(userI.getPass())) {
                    // User type falls back to normal when the cached login JSON lacks rows or
                    // usu_ntipo.
                    int userType = Constants.USER_TYPE_NORMAL;
                    try {
                        JSONObject jo = new JSONObject(userI.getLoginString());
                        JSONArray rows = jo.getJSONArray("rows");
                        userType = rows.getJSONObject(0).getInt("usu_ntipo");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    completeLogin(userI.getId(), userI.getUser(), userI.getPass(), userType);
                } else {
                    // A wrong password shows the error label; the name still counts as found, so
                    // no toast follows.
                    TextView errorLabelLogin = (TextView) findViewById(R.id.labelClaveError);
                    errorLabelLogin.setVisibility(View.VISIBLE);
                }
                existUser = true;
            }
        }
        if (!existUser) {
            Toast.makeText(this, getResources().getText(R.string.error_conexion_login), Toast.LENGTH_LONG).show();
        }
    }

    private void showSnackbarPermission() {
        // The snackbar's action opens this app's system settings page in a new task, where the
        // denied permission can be granted.
        showSnackbarLong(R.string.permission_denied_explanation,
                R.string.settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Build intent that displays the App settings screen.
                        Intent intent = new Intent();
                        intent.setAction(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(),
                                null);
                        intent.setData(uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
    }

    private void showSnackbarLong(final int mainTextStringId, final int actionStringId,
                                  View.OnClickListener listener) {
        // Anchored to the content root and shown for the long duration.
        Snackbar.make(findViewById(android.R.id.content),
                getResources().getString(mainTextStringId),
                Snackbar.LENGTH_LONG)
                .setAction(getString(actionStringId), listener).show();
    }

    @Override
    public void showUploadingSnackbar(int snackbartype, int stringId, int actionid) {
        // 506: permission denied
        if (snackbartype == 506) {
            // Other snackbar types are ignored on this screen.
            showSnackbarPermission();
        }
    }

    @Override
    public void onImageDownloadAsyncTaskFinished() {
        // Reapplies the background once an image download ends.
        setBackgroundImage();
    }


    @Override
    public void onPictureTaked(File imgFile) {
        // Nothing happens when the file is missing. Otherwise the selfie is shown in ivSelfie and,
        // 1500 ms later on this thread's handler, the presenter's report check runs and
        // HomeActivity opens with the account id.
        if (imgFile.exists()) {
            ImageView imageView = (ImageView) findViewById(R.id.ivSelfie);

            Glide.with(this)
                    .load(imgFile)
                    .into(imageView);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPresenter.checkBtnReportAndSend();
                    Intent intenthome = new Intent(TargetActivity.this, HomeActivity.class);
                    intenthome.putExtra(newAccount, accountId);
                    startActivity(intenthome);
                    finish();
                }
            }, 1500);
        }

    }


    /**
     * The presenter's loader toggle has no effect here; this screen shows loading through
     * showLoading and hideLoading instead.
     */
    @Override
    public void showLoader(boolean showLoader) {

    }

    /**
     * Empty, so messages from the presenter and from executePhotoTask are not shown on this
     * screen.
     */
    @Override
    public void showToast(int message) {

    }

    /**
     * Empty, so the presenter cannot close this screen through the contract.
     */
    @Override
    public void finishActivity() {
    }

    /**
     * Back is consumed without calling super, so this screen is left only through the login paths.
     */
    @Override
    public void onBackPressed() {

    }


}
