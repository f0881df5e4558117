/*
 * Screen that builds one checkpoint definition of a chosen type (QR, beacon, NFC or manual) and
 * returns it to the caller along with the device's latest position. onCreate builds the views,
 * listens for beacon broadcasts, and starts a 10-second timer that asks for the location through a
 * Handler. Each location callback updates the position fields and can start a reverse-geocode that
 * fills the address label. QR and NFC codes come back through onActivityResult. A long press on
 * the create button calls addCheckpoint, which checks the value for the selected type, puts
 * everything into a result Bundle and finishes. The fields qrCode, beacon and nfc hold the
 * captured values, and an empty string means "not captured".
 */
package com.renvatro.android.vigicontrol.features.settings.round;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.features.dialogs.NfcDialog;
import com.renvatro.android.vigicontrol.features.settings.WriteNfcTagActivity;
import com.renvatro.android.vigicontrol.helper.locationold.CustomLocationManager;
import com.renvatro.android.vigicontrol.helper.locationold.LocationManagerDelegate;
import com.renvatro.android.vigicontrol.model.CheckpointLegacy;
import com.renvatro.android.vigicontrol.networking.http.HttpGetRequest;
import com.renvatro.android.vigicontrol.networking.http.HttpRequestListener;
import com.renvatro.android.vigicontrol.service.impl.BeaconTrackingService;
import com.renvatro.android.vigicontrol.utils.AppParams;
import com.renvatro.android.vigicontrol.utils.ReverseGeocoder;
import com.renvatro.android.vigicontrol.utils.ReverseGeocoderListener;
import com.renvatro.android.vigicontrol.utils.ToolBox;
import com.renvatro.android.vigicontrol.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateCheckpointActivity extends RenvaTroActivity implements LocationManagerDelegate, ReverseGeocoderListener {

    private static final int QRCODE_REQUEST = 1000;
    /**
     * Request code used when NfcDialog is started; onActivityResult matches it to take the "code"
     * extra.
     */
    private static final int NFC_REQUEST = 1001;
    private static final String TAG = "@-CreateCheckpointActi";

    private Spinner cp_spinner;
    /**
     * Captured identifiers; each label and toggle button shows "no" or "delete" depending on
     * whether the value is empty. manualId is only filled inside addCheckpoint.
     */
    String qrCode = "";
    String beacon = "";
    String nfc = "";
    String manualId = "";
    /**
     * Manual checkpoints fetched from the server; index i lines up with position i of cp_spinner.
     * While it is non-empty, selecting the manual type does not fetch again.
     */
    ArrayList<CheckpointLegacy> checkpointsList = new ArrayList<CheckpointLegacy>();
    private Button buttonNFC;
    private View layoutCPName;
    private TextView labelNFC;
    private EditText inputName;
    private TextView labelName;
    private ImageView sepName;
    private TextView textViewAddress;
    private RelativeLayout layoutQR;
    private RelativeLayout layoutNFC;
    private RelativeLayout layoutManual;
    private TextView labelQR;
    private Button btnReadQR;
    private Spinner type_spinner;
    private TextView labelBeacon;

    /**
     * Latest fix from locationManagerFinshedWithCoords; stays 0.0, 0 and "" until the first
     * callback arrives, and addCheckpoint sends whatever is here.
     */
    private Double latitude = 0.0;
    private Double longitude = 0.0;
    private int accuracy = 0;
    private String positionSource = "";

    ReverseGeocoder directionsTask;
    /**
     * Gate for reverse geocoding: cleared when a lookup starts and set again when its result
     * arrives, so location callbacks start no new lookup while one is pending.
     */
    protected boolean addressNeedMorePrecision = true;
    protected String address = "N/A";

    /**
     * The Timer thread cannot start location retrieval directly, so it posts an empty message to
     * this Handler, which was created on the activity's thread in onCreate.
     */
    private Handler handler;
    private Timer timer;
    private BroadcastReceiver beaconReceiver;

    TextView noCPs;
    private Button buttonAddCP;
    private Button buttonWriteNFC;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.crear_checkpoint);
        findAndInitViews();
        // findAndInitViews ran while beacon was still "", so the label is recomputed here from the
        // tracking service's current beacon; later changes arrive through the broadcast receiver.
        if (ToolBox.isDeviceCompatibleWithBeacons(this)) {
            beacon = BeaconTrackingService.getBeaconString(BeaconTrackingService.beacon);
            if (beacon.equals("")) {
                labelBeacon.setText(getText(R.string.beacon) + ": " + getText(R.string.no).toString());
            } else {
                labelBeacon.setText(getText(R.string.beacon) + ": " + getText(R.string.si).toString());
            }
        }

        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("com.renvatro.android.vigicontrol.BEACON_UPDATE");
        beaconReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent i) {
                // Expects each BEACON_UPDATE broadcast to carry a non-null "beacon" string extra;
                // an empty string switches the label back to "no".
                beacon = i.getExtras().getString("beacon");
                if (beacon.equals("")) {
                    labelBeacon.setText(context.getText(R.string.beacon) + ": " + context.getText(R.string.no).toString());
                } else {
                    labelBeacon.setText(context.getText(R.string.beacon) + ": " + context.getText(R.string.si).toString());
                }
                Log.d("CreateRoundBeacon", "RecibidoBroadcast:" + beacon);

            }
        };
        // From API 33 a runtime receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts sent by this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(beaconReceiver, filter2, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(beaconReceiver, filter2);
        }
        setBackgroundImage();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                CustomLocationManager.startRetrievingCurrentLocationWithDelegate(CreateCheckpointActivity.this, null);
            }
        };
        timer = new Timer();
        // Delay 0 and period 10000 ms give a location request at once and then every 10 s, until
        // onDestroy cancels the timer.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        }, 0, 10000);

    }

    @Override
    protected void findAndInitViews() {
        layoutCPName = findViewById(R.id.layoutCPName);
        TextView round = (TextView) findViewById(R.id.labelSelectCP);
        // Every ':' in the localized prompt is replaced by a space before it is shown.
        round.setText(getText(R.string.select_checkpoint).toString().replace(':', ' '));
        inputName = (EditText) findViewById(R.id.inputName);
        labelName = (TextView) findViewById(R.id.labelName);
        sepName = (ImageView) findViewById(R.id.sepName);

        textViewAddress = (TextView) findViewById(R.id.textViewAddress);
        // address is still "N/A" here; the label gets the fuller format once a fix or a geocode
        // result arrives.
        String addr = getText(R.string.position) + ": " + address;
        textViewAddress.setText(addr);

        labelBeacon = (TextView) findViewById(R.id.labelBeacon);
        if (beacon.equals("")) {
            labelBeacon.setText(getText(R.string.beacon) + ": " + getText(R.string.no).toString());
        } else {
            labelBeacon.setText(getText(R.string.beacon) + ": " + getText(R.string.si).toString());
        }
        layoutQR = (RelativeLayout) findViewById(R.id.layoutQR);
        layoutNFC = (RelativeLayout) findViewById(R.id.layoutNFC);
        layoutManual = (RelativeLayout) findViewById(R.id.layoutManual);
        labelQR = (TextView) findViewById(R.id.labelQR);
        btnReadQR = (Button) findViewById(R.id.buttonQR);

        // The QR, beacon and NFC labels are set from the current values, which are all empty on
        // first creation, so they start in the "no" state.
        if (qrCode.equals("")) {
            labelQR.setText(getText(R.string.qr) + ": " + getText(R.string.no).toString());
            btnReadQR.setText(getText(R.string.qr));
        } else {
            labelQR.setText(getText(R.string.qr) + ": " + getText(R.string.si).toString());
            btnReadQR.setText(getText(R.string.delete) + " " + getText(R.string.qr));
        }

        btnReadQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button toggles: with no code it opens the scanner, whose result is parsed in
                // onActivityResult; with a code it clears the code and resets the label and button
                // text.
                if (qrCode.equals("")) {
                    Utils.startQRActivity(CreateCheckpointActivity.this);
                } else {
                    qrCode = "";
                    labelQR.setText(getText(R.string.qr) + ": " + getText(R.string.no).toString());
                    btnReadQR.setText(getText(R.string.qr));
                }
            }
        });

        buttonNFC = (Button) findViewById(R.id.buttonNFC);
        labelNFC = (TextView) findViewById(R.id.labelNFC);

        if (nfc.equals("")) {
            labelNFC.setText(getText(R.string.nfc) + ": " + getText(R.string.no).toString());
            buttonNFC.setText(getText(R.string.nfc));
        } else {
            labelNFC.setText(getText(R.string.nfc) + ": " + getText(R.string.si).toString());
            buttonNFC.setText(getText(R.string.delete) + " " + getText(R.string.nfc));
        }

        buttonNFC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle for NFC: opens NfcDialog for a result under NFC_REQUEST, or clears
                // the stored code.
                if (nfc.equals("")) {
                    Intent intent = new Intent(CreateCheckpointActivity.this, NfcDialog.class);
                    startActivityForResult(intent, NFC_REQUEST);
                } else {
                    nfc = "";
                    labelNFC.setText(getText(R.string.nfc) + ": " + getText(R.string.no).toString());
                    buttonNFC.setText(getText(R.string.nfc));
                }

            }
        });

        buttonWriteNFC = (Button) findViewById(R.id.buttonWriteNFC);
        buttonWriteNFC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the tag-writing screen without expecting a result, so no state here
                // changes.
                Intent intent = new Intent(CreateCheckpointActivity.this, WriteNfcTagActivity.class);
                startActivity(intent);
            }
        });

        buttonAddCP = (Button) findViewById(R.id.buttonCreateCheckpoint);
        // A checkpoint is created only on a long press, after a 500 ms vibration. Returning false
        // leaves the event unconsumed.
        buttonAddCP.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(500);
                addCheckpoint();
                return false;
            }
        });

        noCPs = (TextView) findViewById(R.id.labelNoCheckpoint);

        cp_spinner = (Spinner) findViewById(R.id.spnTypes);
        type_spinner = (Spinner) findViewById(R.id.type_spinner);

        // The order of this list fixes the meaning of each spinner position used in onItemSelected
        // and addCheckpoint: 0 QR, 1 beacon, 2 NFC, 3 manual. Reordering it means updating both
        // places.
        List<String> types = new ArrayList<String>();
        types.add("QR");
        types.add(getString(R.string.beacon));
        types.add(getString(R.string.nfc));
        types.add(getString(R.string.manual));
        ArrayAdapter<String> adapterRoutes = new ArrayAdapter<String>(this, R.layout.checkpoint_item, types);

        type_spinner.setAdapter(adapterRoutes);
        type_spinner.setSelection(0);
        type_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The name widgets are reset to visible on every selection, but the name block
                // layoutCPName is shown only for beacon and NFC, the two types whose name
                // addCheckpoint requires.
                labelName.setVisibility(View.VISIBLE);
                inputName.setVisibility(View.VISIBLE);
                sepName.setVisibility(View.VISIBLE);
                switch (position) {
                    case 0:
                        layoutQR.setVisibility(View.VISIBLE);
                        labelBeacon.setVisibility(View.GONE);
                        layoutNFC.setVisibility(View.GONE);
                        layoutManual.setVisibility(View.GONE);
                        // QR clears any typed name. addCheckpoint does not check the name for QR,
                        // so an empty cpName can be sent.
                        inputName.setText("");
                        layoutCPName.setVisibility(View.GONE);
                        break;
                    case 1:
                        layoutQR.setVisibility(View.GONE);
                        labelBeacon.setVisibility(View.VISIBLE);
                        layoutNFC.setVisibility(View.GONE);
                        layoutManual.setVisibility(View.GONE);
                        layoutCPName.setVisibility(View.VISIBLE);

                        break;
                    case 2: {
                        layoutQR.setVisibility(View.GONE);
                        labelBeacon.setVisibility(View.GONE);
                        layoutNFC.setVisibility(View.VISIBLE);
                        layoutManual.setVisibility(View.GONE);
                        layoutCPName.setVisibility(View.VISIBLE);

                        break;
                    }

                    case 3: {
                        layoutQR.setVisibility(View.GONE);
                        labelBeacon.setVisibility(View.GONE);
                        layoutNFC.setVisibility(View.GONE);
                        layoutCPName.setVisibility(View.GONE);
                        layoutManual.setVisibility(View.VISIBLE);
                        // Load the account's manual checkpoints only once
                        if (checkpointsList == null || checkpointsList.size() == 0) {
                            // A failed parse or a response with no rows also leaves the list
                            // empty, so choosing manual again repeats the request.
                            showLoading();
                            noCPs.setVisibility(View.GONE);
                            String protocol = RenvaTroApplication.getAppContext().getProtocol();
                            String port = String.valueOf(RenvaTroApplication.getAppContext().getPort());
                            String url = protocol + "://" + RenvaTroApplication.getAppContext().getIp() + ":" + port + AppParams.REST_CHECKPOINTS +
                                    Uri.encode("[{\"property\":\"cue_iid\",\"value\":" + RenvaTroApplication.getAppContext().getAccountId() + "},{\"property\":\"chp_nTipo\",\"value\":2}]");
                            Log.d("CHECKPOINTS", url);
                            HttpGetRequest get = new HttpGetRequest(url, new HttpRequestListener() {

                                @Override
                                public void onRequestFinished(boolean success, String response) {
                                    // The loading indicator is hidden before either branch. On
                                    // success the raw response is cached under "CP" and parsed. On
                                    // failure the cached copy is parsed instead, and if nothing
                                    // was cached the empty string fails JSON parsing and loadData
                                    // shows its error toast.
                                    hideLoading();
                                    SharedPreferences settings = RenvaTroApplication.getAppContext().getSharedPreferences(AppParams.CHECKPOINTS_PREFERENCES_NAME, 0);
                                    if (success) {
                                        SharedPreferences.Editor editor = settings.edit();
                                        editor.putString("CP", response);
                                        // commit writes synchronously, so the cache is stored
                                        // before loadData runs.
                                        editor.commit();
                                        loadData(response);
                                    } else {
                                        loadData(settings.getString("CP", ""));
                                    }
                                }

                                @Override
                                public void onProgressUpdated(int progress) {

                                }
                            });
                            get.execute();

                        }
                        break;
                    }
                    default:
                        layoutQR.setVisibility(View.GONE);
                        labelBeacon.setVisibility(View.GONE);
                        layoutNFC.setVisibility(View.GONE);
                        layoutManual.setVisibility(View.GONE);
                        break;


                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });


    }

    private void loadData(String response) {
        try {
            // Expects an object with a "rows" array whose items carry the string fields
            // chp_cReference, zon_cdescripcion and chp_cZona. Each value is trimmed and passed to
            // CheckpointLegacy in that order. The spinner shows each description at the same index
            // the object has in checkpointsList.
            checkpointsList = new ArrayList<>();
            JSONObject json;
            json = new JSONObject(response);
            JSONArray array = json.getJSONArray("rows");
            List<String> list = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++) {
                CheckpointLegacy checkpointLegacy = new CheckpointLegacy(array.getJSONObject(i).getString("chp_cReference").trim(), array.getJSONObject(i).getString("zon_cdescripcion").trim(), array.getJSONObject(i).getString("chp_cZona").trim());
                list.add(checkpointLegacy.getDescription());
                checkpointsList.add(checkpointLegacy);
            }
            // With zero rows the spinner is made non-clickable and the "no checkpoints" label
            // appears.
            if (checkpointsList.size() > 0) {
                cp_spinner.setClickable(true);
            } else {
                cp_spinner.setClickable(false);
                noCPs.setVisibility(View.VISIBLE);
            }
            ArrayAdapter<String> adapterRoutes = new ArrayAdapter<>(this, R.layout.checkpoint_item, list);
            cp_spinner.setAdapter(adapterRoutes);
            cp_spinner.setSelection(0);
        } catch (Exception e) {
            Toast.makeText(this, R.string.error_loading_checkpoints, Toast.LENGTH_LONG).show();
        }

    }


    public void addCheckpoint() {

        // Checks run in order. First the selected type must have its captured value; then beacon
        // and NFC also need a non-blank name. For example, type 1 with beacon "" shows
        // beacon_incomplete, and type 2 with an NFC code but the name "  " shows error_input_name.
        String name = inputName.getText().toString();
        if (type_spinner.getSelectedItemPosition() == 0 && qrCode.equals("")) {
            Toast.makeText(this, getText(R.string.qr_incomplete), Toast.LENGTH_LONG).show();
            return;
        } else if (type_spinner.getSelectedItemPosition() == 1 && beacon.equals("")) {
            Toast.makeText(this, getText(R.string.beacon_incomplete), Toast.LENGTH_LONG).show();
            return;

        } else if (type_spinner.getSelectedItemPosition() == 2 && nfc.equals("")) {
            Toast.makeText(this, getText(R.string.nfc_incomplete), Toast.LENGTH_LONG).show();
            return;

        } else if (type_spinner.getSelectedItemPosition() == 3 && cp_spinner.getSelectedItemPosition() == Spinner.INVALID_POSITION) {
            Toast.makeText(this, getText(R.string.manual_incomplete), Toast.LENGTH_LONG).show();
            return;
        } else if (name.trim().equals("") && type_spinner.getSelectedItemPosition() != 3 && type_spinner.getSelectedItemPosition() != 0) {
            Toast.makeText(this, getText(R.string.error_input_name), Toast.LENGTH_LONG).show();
            return;
        }

        // For manual checkpoints the typed name is ignored, and the selected server checkpoint's
        // description is used instead.
        if (type_spinner.getSelectedItemPosition() == 3) {
            name = checkpointsList.get(cp_spinner.getSelectedItemPosition()).getDescription();
        }

        // The Bundle holds all four identifier keys, with only the selected type's value
        // non-empty, plus cpName and the position fields.
        Bundle data = new Bundle();
        data.putString("cpName", name);
        if (type_spinner.getSelectedItemPosition() == 0) {
            data.putString("qrCode", qrCode);
            data.putString("nfc", "");
            data.putString("manual", "");
            data.putString("beacon", "");
        } else if (type_spinner.getSelectedItemPosition() == 1) {
            data.putString("qrCode", "");
            data.putString("nfc", "");
            data.putString("manual", "");
            data.putString("beacon", beacon);
        } else if (type_spinner.getSelectedItemPosition() == 2) {
            data.putString("qrCode", "");
            data.putString("nfc", nfc);
            data.putString("manual", "");
            data.putString("beacon", "");

        } else if (type_spinner.getSelectedItemPosition() == 3) {
            data.putString("qrCode", "");
            data.putString("nfc", "");
            manualId = checkpointsList.get(cp_spinner.getSelectedItemPosition()).getId();
            data.putString("manual", manualId);
            data.putString("beacon", "");

        }
        // Sends the last fix received, so before any callback the caller gets 0.0, 0.0, 0 and "".
        data.putDouble("latitude", latitude);
        data.putDouble("longitude", longitude);
        data.putInt("accuracy", accuracy);
        data.putString("positionSource", positionSource);
        ToolBox.getLogDateString();
        // The whole definition is written to the app log before it is returned.
        LogRepository.addLog("CheckpointLegacy definition " + data.toString());

        Intent checkpoint = new Intent();
        checkpoint.putExtras(data);
        // The result is returned with RESULT_OK, and finish closes the screen so the caller
        // receives it.
        setResult(RESULT_OK, checkpoint);
        finish();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Adds a single "delete" item (group 0, id 0, order 0) only when the menu belongs to the
        // listRound view.
        if (v.getId() == R.id.listRound) {
            menu.add(0, 0, 0, R.string.delete);
        }
    }


    @Override
    public void locationManagerFinshedWithCoords(CustomLocationManager lm, Double x, Double y, float accuracy, String gpstype) {
        // The callback supplies x as longitude and y as latitude. The float accuracy is rounded
        // for storage, e.g. 12.6 becomes 13.
        latitude = y;
        longitude = x;
        this.accuracy = Math.round(accuracy);
        positionSource = gpstype;
        // The label reuses the stored address, which may come from an earlier fix until a new
        // geocode result arrives.
        String addr = getText(R.string.position) + ": " + getResources().getString(R.string.address_aprox) + ' ' + address + ", " + getResources().getString(R.string.acurrancy) + ": " + this.accuracy;
        textViewAddress.setText(addr);

        // The check uses the unrounded float parameter, not the stored int. For example, 49.7
        // starts a lookup even though this.accuracy holds 50, while 50.0 does not.
        if (latitude != null && longitude != null && this.addressNeedMorePrecision && accuracy < 50) {

            // The flag is cleared before the lookup starts, so fixes arriving every 10 s do not
            // start more lookups until onReverseGeocoderAsyncTaskFinished sets it again.
            addressNeedMorePrecision = false;
            if (directionsTask != null) {
                directionsTask.cancel();
            }
            directionsTask = new ReverseGeocoder(this, latitude.toString(), longitude.toString());
            directionsTask.execute();

        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Sets the application language again to its stored value after the child activity
        // returns.
        RenvaTroApplication.getAppContext().setLanguage(RenvaTroApplication.getAppContext().getLanguage());

        // parseActivityResult returns null for request codes that are not the scanner's, so a
        // non-null result means a scan came back. Null contents, as from a cancelled scan, leave
        // qrCode unchanged.
        IntentResult qr = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (qr != null) {
            String contents = qr.getContents();
            if (contents != null) {
                Log.d("QR Leido", contents);
                LogRepository.addLog("QR CODE READ: " + contents);
                qrCode = contents;
                if (qrCode.equals("")) {
                    labelQR.setText(getText(R.string.qr) + ": " + getText(R.string.no).toString());
                    btnReadQR.setText(getText(R.string.qr));
                } else {
                    labelQR.setText(getText(R.string.qr) + ": " + getText(R.string.si).toString());
                    btnReadQR.setText(getText(R.string.delete) + " " + getText(R.string.qr));
                }
                Toast.makeText(CreateCheckpointActivity.this, getResources().getString(R.string.qr_read_ok), Toast.LENGTH_LONG).show();
            }

        } else if (requestCode == NFC_REQUEST) {
            if (resultCode == RESULT_OK) {
                // The dialog's "code" extra becomes the stored NFC id, and the label and button
                // switch to match it.
                String nfcId = intent.getStringExtra("code");
                LogRepository.addLog("NFC: NFC_REQUEST in CreateCheckpointActivity, code" + nfcId);
                Log.d("NFC", nfcId);
                nfc = nfcId;

                Toast.makeText(this, getResources().getString(R.string.nfc_read_ok), Toast.LENGTH_LONG).show();

                if (nfc.equals("")) {
                    labelNFC.setText(getText(R.string.nfc) + ": " + getText(R.string.no).toString());
                    buttonNFC.setText(getText(R.string.nfc));
                } else {
                    labelNFC.setText(getText(R.string.nfc) + ": " + getText(R.string.si).toString());
                    buttonNFC.setText(getText(R.string.delete) + " " + getText(R.string.nfc));
                }


            }

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops further location requests. The geocoder's listener is
        // detached before cancelling, so a late result does not update this destroyed screen's
        // views.
        if (timer != null) timer.cancel();
        if (directionsTask != null) {
            directionsTask.setListener(null);
            directionsTask.cancel();
        }
        // Matches the registerReceiver call in onCreate; the beacon receiver stays registered for
        // the activity's whole life.
        unregisterReceiver(beaconReceiver);

    }


    @Override
    public void onReverseGeocoderAsyncTaskFinished(String direccion) {

        // The label is rebuilt with the new address and the current rounded accuracy. Setting the
        // flag back to true lets the next fix under 50 start a fresh lookup, so the address keeps
        // following the device while good fixes arrive.
        address = direccion;

        String addr = getText(R.string.position) + ": " + getResources().getString(R.string.address_aprox) + ' ' + address + ", " + getResources().getString(R.string.acurrancy) + ": " + accuracy;

        textViewAddress.setText(addr);
        addressNeedMorePrecision = true;
    }

}
