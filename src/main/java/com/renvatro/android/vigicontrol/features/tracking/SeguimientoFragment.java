/*
 * Lets the user turn device tracking on or off, pick one of three reporting frequencies, and send
 * these settings to the server. When the view is created, the fragment reads its arguments and
 * wires the toggle and save button. getData then loads the current state from the application
 * context and shared preferences, and only afterwards attaches the radio group listener, so
 * restoring the saved choice does not raise the high frequency dialog. putData maps the checked
 * radio button to a distance and time pair, builds a JSON body that mixes these with values from
 * the stored login, and PUTs it; on success the new state is cached back in the application
 * context. A login config request is also enqueued when the view is created, and its result is
 * only logged.
 */
package com.renvatro.android.vigicontrol.features.tracking;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.database.MetadataHelper;
import com.renvatro.android.vigicontrol.features.home.HomeActivity;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.networking.http.HttpPutStringRequest;
import com.renvatro.android.vigicontrol.networking.http.HttpRequestListener;
import com.renvatro.android.vigicontrol.networking.retrofit.LoginServiceRF;
import com.renvatro.android.vigicontrol.networking.retrofit.ServiceGenerator;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SeguimientoFragment extends Fragment {

    /**
     * Argument keys read in onViewCreated; a key that is absent leaves the matching field null.
     */
    public static final String IMEI = "IMEI";
    public static String ID_USUARIO = "ID_USUARIO";
    public static final String PUSH_TOKEN = "PUSH_TOKEN";

    private static final String TAG = "SeguimientoActivity";

    String id_usuario;
    String imei;
    String localImei;
    TextView estadoText;
    SwitchCompat toggle;
    LinearLayout layFreqReport;
    RadioGroup radioGroupFreq;
    RadioButton optRadioLow;
    RadioButton optRadioMed;
    RadioButton optRadioHigh;
    int idRadioChecked;
    /**
     * Presets pair a distance with a time for low, medium and high; getViewIdFreq depends on
     * highDistanceFreq being below medDistanceFreq to form its ranges.
     */
    private final int lowDistanceFreq = 3000;
    private final int lowTimeFreq = 30;
    private final int medDistanceFreq = 1500;
    private final int medTimeFreq = 15;
    private final int highDistanceFreq = 500;
    private final int highTimeFreq = 5;
    private AppCompatButton saveButton;
    private ScrollView contentLayout;
    private RelativeLayout loading;
    private String restResponse = "";
    /**
     * Set when the user turns the toggle on by touch, and cleared once the alert is shown, so the
     * alert appears once per such change.
     */
    private boolean isTrakingMSG = false;
    /**
     * Becomes true on the first touch of the toggle and is never reset, so programmatic setChecked
     * calls made before any touch do not raise the alert.
     */
    private boolean isTouched = false;
    private String pushToken;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // The login config request starts before inflation and runs in the background; its outcome
        // is only logged through loginCallBack.
        tryLoginRF();
        View view = inflater.inflate(R.layout.seguimiento_dispositivo, container, false);
        layFreqReport = (LinearLayout) view.findViewById(R.id.lay_freq_report);
        ((TextView) view.findViewById(R.id.lbl_reporting_freq)).setText(getString(R.string.reporting_frequency) + ":");
        radioGroupFreq = (RadioGroup) view.findViewById(R.id.radiogroup_freq);
        optRadioLow = (RadioButton) view.findViewById(R.id.radiobtn_low);
        optRadioMed = (RadioButton) view.findViewById(R.id.radiobtn_med);
        optRadioHigh = (RadioButton) view.findViewById(R.id.radiobtn_high);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            if(getArguments().containsKey(ID_USUARIO))
                id_usuario = getArguments().getString(ID_USUARIO);
            if(getArguments().containsKey(IMEI))
                imei = getArguments().getString(IMEI);
            if(getArguments().containsKey(PUSH_TOKEN))
                pushToken = getArguments().getString(PUSH_TOKEN);
        }
        localImei = RenvaTroApplication.getAppContext().getDeviceId_2();

        contentLayout = (ScrollView) view.findViewById(R.id.scrollView);
        saveButton = (AppCompatButton) view.findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                putData();
            }
        });

        loading = (RelativeLayout) view.findViewById(R.id.loading);

        loading.setVisibility(View.GONE);
        estadoText = (TextView) view.findViewById(R.id.estadoSeguimiento);
        toggle = (SwitchCompat) view.findViewById(R.id.seguimientoToggle);
        toggle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                isTouched = true;
                // Returning false lets the switch still handle the touch and toggle as usual.
                return false;
            }
        });
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && isTouched) {
                    isTrakingMSG = true;
                }
                // enableTrackingToogle calls setChecked with the same state, which does not fire
                // this listener again, so there is no loop.
                enableTrackingToogle(isChecked);
            }
        });
        // Starts disabled with the low option checked; getData then overwrites both from stored
        // values.
        enableTrackingToogle(false);
        optRadioLow.setChecked(true);
        getData();
    }

    /**
     * Syncs the switch to isEnable and enables or disables every radio button along with it; when
     * enabling after a user touch, it first shows a one-time alert.
     */
    public void enableTrackingToogle(boolean isEnable) {
        toggle.setChecked(isEnable);
        if (isEnable) {
            if (isTrakingMSG) {
                isTrakingMSG = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.activate_on_my_way_tracking_alert);
                builder.setCancelable(false).setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }

            for (int i = 0; i < radioGroupFreq.getChildCount(); i++) {
                radioGroupFreq.getChildAt(i).setEnabled(true);
            }
        } else {
            for (int i = 0; i < radioGroupFreq.getChildCount(); i++) {
                radioGroupFreq.getChildAt(i).setEnabled(false);
            }
        }
    }

    public void attachRadioGroupListener() {
        radioGroupFreq.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Choosing high while tracking is on shows the high frequency dialog;
                // idRadioChecked is updated only for the other two options.
                if (checkedId == optRadioHigh.getId()) {
                    if (toggle.isChecked()) {
                        showHighFreqDialogFragment();
                    }
                } else {
                    idRadioChecked = checkedId;
                }
            }
        });
    }


    void showHighFreqDialogFragment() {
        HighFrequencyDialogFragment.newInstance().show(getChildFragmentManager(), null);
    }


    /**
     * On Saving instance
     */
    @Override
    public void onSaveInstanceState(Bundle args) {
        // Any exception here is swallowed, for example when the views were never created, so the
        // super call below still runs.
        try {
            args.putString("response", restResponse);
            args.putInt("freqindex", radioGroupFreq.getCheckedRadioButtonId());
            args.putBoolean("enabled", toggle.isChecked());
        } catch (Exception e) {

        }
        super.onSaveInstanceState(args);
    }


    Callback loginCallBack = new Callback() {
        @Override
        public void onResponse(Call call, Response response) {
            // Success needs both a 200 status and a non-null body that MetadataHelper accepts; a
            // null or rejected body logs an unallocated-account message, while any other status or
            // a failure logs a connection message.
            if (response.code() == 200) {

                MetadataHelper helper = new MetadataHelper(getContext(), true, null);
                if (response.body() == null || !helper.processLoginResponse(response.body())) {
                    LogRepository.addLog("Unallocated account, contact your provider.");
                }
            } else {
                // ERROR - connection issue
                LogRepository.addLog("Unable to connect to the server, contact your provider.");
            }
        }

        @Override
        public void onFailure(Call call, Throwable t) {
            LogRepository.addLog("Unable to connect to the server, contact your provider.");
        }
    };

    void tryLoginRF() {
        try {
            LoginServiceRF loginService = ServiceGenerator.getLoginServiceRF();
            // Without a server IP no request is made; an IllegalArgumentException from building or
            // calling the service is logged instead of propagating.
            if (RenvaTroApplication.getAppContext().getIp() != null) {
                loginService.getLoginConfig(HomeActivity.getJsonConfig(getContext())).enqueue(loginCallBack);
            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            LogRepository.addLog(e.getMessage());
        }
    }

    void getData() {
        // A stored tracking value of 2 means enabled; any other value shows the switch off and the
        // status text as no.
        enableTrackingToogle(RenvaTroApplication.getAppContext().getTrackingEnabled() == 2 ? true : false);
        estadoText.setText(RenvaTroApplication.getAppContext().getTrackingEnabled() == 2 ? getText(R.string.si) : getText(R.string.no));
        int trackingDistance = RenvaTroApplication.getAppContext().getTrackingDistance();
        // Maps the stored distance back to a radio button; for example, 1000 selects medium.
        int checkPosition = getViewIdFreq(trackingDistance);
        radioGroupFreq.check(checkPosition);

        // Attached after check() so that the restore above does not trigger the high frequency
        // dialog.
        attachRadioGroupListener();
        // When the default-tracking preference is 0, the controls are disabled and the whole
        // content is hidden, so tracking cannot be changed from this screen.
        if (SharedPreferencesRepository.getDefaultTrackingEnabled() == 0) {
            toggle.setEnabled(false);
            radioGroupFreq.setEnabled(false);
            saveButton.setEnabled(false);
            contentLayout.setVisibility(View.GONE);

        } else {
            toggle.setEnabled(true);
            radioGroupFreq.setEnabled(true);
            saveButton.setEnabled(true);
            contentLayout.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Falls back to the low preset if getChecked returns an index outside 0 to 2.
     */
    private int getDistance() {
        switch (getChecked()) {
            case 0:
                return lowDistanceFreq;
            case 1:
                return medDistanceFreq;
            case 2:
                return highDistanceFreq;
        }
        return lowDistanceFreq;
    }

    private int getTime() {
        switch (getChecked()) {
            case 0:
                return lowTimeFreq;
            case 1:
                return medTimeFreq;
            case 2:
                return highTimeFreq;
        }
        return lowTimeFreq;
    }

    /**
     * Any id other than low or medium, including -1 when nothing is checked, maps to index 2, so
     * the high preset is sent.
     */
    private int getChecked() {
        int checkedId = radioGroupFreq.getCheckedRadioButtonId();
        if (checkedId == optRadioLow.getId()) {
            return 0;
        } else if (checkedId == optRadioMed.getId()) {
            return 1;
        } else {
            return 2;
        }
    }


    /**
     * Shows loading and PUTs the full tracking configuration for the login's SmartTrack id; the
     * spinner is hidden again in the response callback, or right away if building the request
     * throws.
     */
    void putData() {
        loading.setVisibility(View.VISIBLE);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Id", RenvaTroApplication.getAppContext().getLogin().getSmartTrackId());
            jsonObject.put("Name", "");
            jsonObject.put("ObjectTypeId", "3113");
            jsonObject.put("ObjectTypeName", "SmartPanic");
            jsonObject.put("CuentaId", RenvaTroApplication.getAppContext().getLogin().getAccountId());

            JSONObject jsonConfig = new JSONObject();
            jsonConfig.put("trackingDistance", getDistance());
            jsonConfig.put("trackingTime", getTime());
            // Enabled is encoded as 2 and disabled as 0, the same values getData reads back.
            jsonConfig.put("trackingEnabled", toggle.isChecked() ? 2 : 0);
            jsonConfig.put("HBcontrol", RenvaTroApplication.getAppContext().getLogin().isHbControl());
            jsonConfig.put("HBtime", RenvaTroApplication.getAppContext().getLogin().getHbTime());
            jsonConfig.put("manAliveEnabled", RenvaTroApplication.getAppContext().getLogin().getManAliveEnabled());
            jsonConfig.put("manAliveTimeSpan", RenvaTroApplication.getAppContext().getLogin().getManAliveWaitForUserSeconds() / 60);
            jsonConfig.put("vigicontrolUserId", RenvaTroApplication.getAppContext().getLogin().getVigiControlUserId());
            jsonConfig.put("Icono", RenvaTroApplication.getAppContext().getLogin().getIcono());
            jsonConfig.put("controlDistanciaEnabled", RenvaTroApplication.getAppContext().getLogin().getNoMoveEnabled());
            jsonConfig.put("dispercionAdmitida", RenvaTroApplication.getAppContext().getLogin().getNoMoveDispersion());
            jsonConfig.put("tiempoControlSinMovimiento", RenvaTroApplication.getAppContext().getLogin().getNoMoveTimeForAlarm());
            jsonConfig.put("CarreteHabilitado", RenvaTroApplication.getAppContext().getLogin().getCarreteHabilitado());
            // Config is stored in the outer object as a JSON string, not as a nested object.
            jsonObject.put("Config", jsonConfig.toString());


            String port = String.valueOf(RenvaTroApplication.getAppContext().getPort());
            String ip = RenvaTroApplication.getAppContext().getIp();
            String token = SharedPreferencesRepository.getUserToken();
            final String POST_PARAMS = jsonObject.toString();
            // The URL uses https regardless of the protocol held in the application context, and
            // the user token is passed as the Oauth_Token query parameter.
            String postUrl = "https://" + ip + ":" + port + "/Rest/SmartTrack/" +
                    RenvaTroApplication.getAppContext().getLogin().getSmartTrackId() + "?Oauth_Token=" + token;

            new HttpPutStringRequest(postUrl, "application/json", POST_PARAMS, new HttpRequestListener() {
                @Override
                public void onRequestFinished(boolean success, String response) {
                    // The reply can arrive after the fragment is detached; isAdded guards getText
                    // and getActivity, which need an attached fragment.
                    if (isAdded()) {
                        if (loading != null) {
                            loading.setVisibility(View.GONE);
                        }
                        if (success) {
                            // The toggle and radio group are read again at reply time, so the
                            // cached state reflects the controls as they are then, and a later
                            // getData shows it.
                            RenvaTroApplication.getAppContext().setTrackingEnabled(toggle.isChecked() ? 2 : 0);
                            RenvaTroApplication.getAppContext().setTrackingDistance(getDistance());
                            Toast.makeText(getActivity(), getText(R.string.edit_tracking_ok_android), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), getText(R.string.edit_tracking_error_android), Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onProgressUpdated(int progress) {

                }
            }).execute();
        } catch (Exception e) {
            // If building the body or starting the request throws, the spinner is hidden and the
            // stack trace printed.
            loading.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    /**
     * Distance 500 or less selects high, 501 to 1500 selects medium, and anything larger selects
     * low; for example, 3000 gives low.
     */
    public int getViewIdFreq(int distance) {

        if (distance <= highDistanceFreq) {
            return optRadioHigh.getId();
        } else if (distance > highDistanceFreq && distance <= medDistanceFreq) {
            return optRadioMed.getId();
        } else {
            return optRadioLow.getId();
        }
    }
}
