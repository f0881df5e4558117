/*
 * Lets the user pick an account from the list the server returns, then moves on to the home or
 * login screen. onCreate reads the token, account id, name and tracking id from the launching
 * intent, wires the views and starts syncProcess. That request answers asynchronously and fills
 * the spinner through fillSpinner. Tapping select either retries the load while the spinner is
 * still unset, or takes the chosen AccountObjective; unless an objective name is already stored,
 * it registers that choice with the server before goToHomeActivityMethod picks the destination.
 * The fields accountId, previousAccName, sas and spObjectives are shared across these callbacks.
 */
package com.renvatro.android.vigicontrol.features.selectaccount;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity;
import com.renvatro.android.vigicontrol.features.home.HomeActivity;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.features.login.LoginActivity;
import com.renvatro.android.vigicontrol.model.AccountObjective;
import com.renvatro.android.vigicontrol.networking.retrofit.ObjectiveSwitchService;
import com.renvatro.android.vigicontrol.networking.retrofit.RetrofitClient;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;
import com.renvatro.android.vigicontrol.utils.ImageDownloadAsyncTaskListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelectAccountActivity extends RenvaTroActivity implements ImageDownloadAsyncTaskListener {

    /**
     * Intent extra keys read in onCreate; launchers must use these same strings. EXTRA_USER_TOKEN
     * maps to the key USER_TOKEN, not to its own name.
     */
    public static String EXTRA_ACCOUNT_ID = "EXTRA_ACCOUNT_ID";
    public static String EXTRA_ACCOUNT_NAME = "EXTRA_ACCOUNT_NAME";
    public static String EXTRA_SMARTTRACK_ID = "EXTRA_SMARTTRACK_ID";
    public static String EXTRA_USER_TOKEN = "USER_TOKEN";
    public static String NEW_OBJECTIVE = "NEW_OBJECTIVE";

    String cueId, cueNombre;
    private List<AccountObjective> objectives;

    private View vieContentPage;

    private String accountId = "";
    private String accountName = "";
    private String smartTrackId = "";
    private String userToken = "";
    private String newObjective = "";

    /**
     * Reassigned on each use: it is built on the clean client for the list request and on the
     * regular client when the user selects an account.
     */
    private ObjectiveSwitchService sas = null;
    private Spinner spObjectives = null;
    private Button btnSelect = null;
    /**
     * Name of the server row whose id equals the intent's accountId. It is set while parsing and
     * used in fillSpinner to build the lookup key for the initial selection.
     */
    private String previousAccName = "";
    private double latitud = 0;
    private double longitud = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_account);

        userToken = getIntent().getStringExtra(EXTRA_USER_TOKEN);
        accountId = getIntent().getStringExtra(EXTRA_ACCOUNT_ID);
        accountName = getIntent().getStringExtra(EXTRA_ACCOUNT_NAME).toUpperCase();
        smartTrackId = getIntent().getStringExtra(EXTRA_SMARTTRACK_ID);

        findAndInitViews();
        // The request is only queued here and its result arrives later on a callback, so
        // spObjectives is still null when onCreate returns.
        syncProcess();

        Bundle data = getIntent().getExtras();
        if (data != null) {
            newObjective = data.getString(NEW_OBJECTIVE);
            // A non-empty NEW_OBJECTIVE extra logs the user out at once, even though the account
            // request has already been queued above.
            if (newObjective != null && !newObjective.isEmpty()) {
                LogRepository.addLog("LA - Sin VGCID");
                RenvaTroApplication.getAppContext().logout();
            }
        }
    }

    private void syncProcess() {
        this.showLoading();

        // The tip_ntipo resource text is inserted without quotes, so it must itself be a valid
        // JSON value. For a resource of 3 the filter becomes
        // [{"property":"cue_nparticion","value":"0"},{"property":"tip_nTipo","value":3}].
        String filter = "[{\"property\":\"cue_nparticion\",\"value\":\"0\"},{\"property\":\"tip_nTipo\",\"value\":"
                + getString(R.string.tip_ntipo) + "}]";

        sas = RetrofitClient.getCleanClient().create(ObjectiveSwitchService.class);
        Call<JsonObject> getAccounts = sas.getAccountByDealer(userToken, filter);
        getAccounts.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Only a 200 status is parsed. A missing body or a missing rows array gives an
                // empty list, which still goes to fillSpinner.
                if (response.code() == 200) {
                    JsonArray responseArray = null;
                    if (response.body() != null) {
                        responseArray = response.body().getAsJsonArray("rows");
                    }
                    List<AccountObjective> objectiveList = new ArrayList<>();
                    if (responseArray != null) {
                        for (JsonElement jsonObject : responseArray) {
                            JsonObject job = jsonObject.getAsJsonObject();
                            // This local accountId shadows the field, so the comparison below
                            // reaches the intent's id through SelectAccountActivity.this.
                            String accountId = job.get("cue_iid").getAsString();
                            String accName = job.get("cue_cnombre").getAsString();
                            String location = job.get("cue_cLatLng").getAsString();
                            objectiveList.add(new AccountObjective(accountId, accName, location));

                            // If several rows share the id, the last matching row's name is the
                            // one kept.
                            if (accountId.equals(SelectAccountActivity.this.accountId)) {
                                previousAccName = accName;
                            }
                        }
                    }

                    if(objectiveList.size() > 0) {
                        LogRepository.addLog("Objetivos encontrados");
                    } else {
                        LogRepository.addLog("Sin objetivos asociados");
                    }

                    fillSpinner(objectiveList);
                } else if (response.errorBody() != null) {
                    try {
                        Log.e("SelectAccount", response.errorBody().string());
                    } catch (IOException e) {
                        Log.e("SelectAccount", "Unable to read error body", e);
                    }
                }

                // Runs for every status, so the loading indicator is cleared even when nothing was
                // parsed.
                hideLoading();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(SelectAccountActivity.this, getResources().getString(R.string.error_conexion_login), Toast.LENGTH_LONG).show();
                hideLoading();
                // After a failure the toast shows once, and the request is sent again when the user
                // taps select.
            }
        });
    }

    private void fillSpinner(List<AccountObjective> objectives) {
        ArrayAdapter<AccountObjective> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, objectives);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spObjectives = (Spinner) findViewById(R.id.act_select_spinner_obj);
        spObjectives.setAdapter(adapter);

        // Preselects the intent's account by looking up an AccountObjective built from its id and
        // the name found during parsing; the match depends on how AccountObjective compares
        // instances.
        if (accountId != null && !accountId.equals("")) {
            int index = objectives.indexOf(new AccountObjective(accountId, previousAccName));
            spObjectives.setSelection(index);
        }

        this.hideLoading();
    }

    @Override
    public void onImageDownloadAsyncTaskFinished() {
        setBackgroundImage();
    }

    @Override
    protected void findAndInitViews() {
        try {
            // Shows the installed version name; a missing package is only printed and leaves the
            // text unchanged.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            TextView textVersion = (TextView) findViewById(R.id.textVersionNumber);
            textVersion.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        btnSelect = (Button) findViewById(R.id.act_select_btn_select);

        vieContentPage = findViewById(R.id.vieContentPage);
        BitmapDrawable bgImageBitmap = RenvaTroApplication.getAppContext().getBGImageBitmap();

        if (bgImageBitmap != null) vieContentPage.setBackgroundDrawable(bgImageBitmap);

        // Applied after the first bitmap, so when both exist this one is the background in place
        // before setBackgroundImage runs.
        BitmapDrawable bakgroundImageBitmap = RenvaTroApplication.getAppContext().getBakgroundImageBitmap();
        if (bakgroundImageBitmap != null) vieContentPage.setBackgroundDrawable(bakgroundImageBitmap);

        setBackgroundImage();

        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null spinner means no 200 response has reached fillSpinner yet, so the tap
                // restarts the load instead of selecting.
                if (spObjectives == null) {
                    syncProcess();
                    return;
                }
                final AccountObjective ao = (AccountObjective) spObjectives.getSelectedItem();

                // With an empty list there is no selected item and the tap does nothing.
                if (ao != null) {
                    final String id = ao.getAccountId();

                    sas = RetrofitClient.getClient().create(ObjectiveSwitchService.class);

                    // A stored objective name skips the server call and goes straight to
                    // navigation.
                    if (SharedPreferencesRepository.getObjectiveName() != null) {
                        goToHomeActivityMethod(id, ao);
                    } else {
                        Call<JsonObject> setObjective = sas.setAccount(id, smartTrackId);
                        showLoading();
                        setObjective.enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                if (response.code() == 200) {
                                    // On 200 the body's success flag decides. When it is false,
                                    // loading is hidden and the user stays on this screen with no
                                    // message.
                                    boolean success = response.body().get("success").getAsBoolean();
                                    hideLoading();

                                    if (success) {
                                        goToHomeActivityMethod(id, ao);
                                    }
                                } else {
                                    Toast.makeText(SelectAccountActivity.this, getResources().getString(R.string.error_conexion_login), Toast.LENGTH_LONG).show();
                                    hideLoading();
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {
                                Toast.makeText(SelectAccountActivity.this, getResources().getString(R.string.error_conexion_login), Toast.LENGTH_LONG).show();
                                // A network failure also clears the objective-selected preference,
                                // which goToHomeActivityMethod sets to true on the login path.
                                SharedPreferencesRepository.setObjetiveSelectedByUser(false);
                                hideLoading();
                            }

                        });
                    }
                }
            }
        });
    }

    private void goToHomeActivityMethod(String id, AccountObjective ao) {
        // A true TARGET_CHANGE extra clears and reloads the image assets and brings Home to the
        // top. Otherwise the choice is persisted as the account id, the selected flag and the
        // objective name on the application, and the flow continues at Login. Both paths finish
        // this activity.
        if (getIntent().hasExtra("TARGET_CHANGE") && Boolean.valueOf(getIntent().getExtras().getBoolean("TARGET_CHANGE",false))) {
            // Open the HomeActivity
            Intent intent = new Intent(SelectAccountActivity.this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            RenvaTroApplication.getAppContext().clearImageAssets();
            RenvaTroApplication.getAppContext().loadImageAssets();
            SelectAccountActivity.this.startActivity(intent);
            SelectAccountActivity.this.finish();
        } else {
            SharedPreferencesRepository.setAccountIdForSelector(id);
            SharedPreferencesRepository.setObjetiveSelectedByUser(true);
            RenvaTroApplication.getAppContext().setOBJECTIVE(((AccountObjective) ao).getAccountName());
            Intent intent = new Intent(SelectAccountActivity.this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            SelectAccountActivity.this.startActivity(intent);
            SelectAccountActivity.this.finish();
        }
    }

    @Override
    public void showLoading() {
        super.showLoading();
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
    }
}
