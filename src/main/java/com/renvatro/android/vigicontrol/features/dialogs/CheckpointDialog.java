/*
 * Reports a round arrival or departure at a checkpoint as an event packet. For an arrival, it
 * fetches the account's rounds and keeps only those for the current user unless that user is a
 * superior. It then fetches those rounds' checkpoints, caches the reply and fills a sorted
 * spinner, and a long press on send starts a location fix. For a departure, it skips the picker
 * and sends at once using the last stored arrival marker. RoundAlarmLocationListener turns the
 * coordinates into an EventPacket on the queue made in onCreate, and a successful send closes the
 * activity.
 */
package com.renvatro.android.vigicontrol.features.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.helper.locationold.CustomLocationManager;
import com.renvatro.android.vigicontrol.helper.locationold.LocationManagerDelegate;
import com.renvatro.android.vigicontrol.model.ArrivalMarker;
import com.renvatro.android.vigicontrol.model.CheckpointLegacy;
import com.renvatro.android.vigicontrol.networking.http.HttpGetRequest;
import com.renvatro.android.vigicontrol.networking.http.HttpRequestListener;
import com.renvatro.android.vigicontrol.service.connectivity.SendPacketServiceListener;
import com.renvatro.android.vigicontrol.service.connectivity.impl.EventPacket;
import com.renvatro.android.vigicontrol.service.connectivity.impl.JsonPostPacketSender;
import com.renvatro.android.vigicontrol.service.connectivity.impl.SendPacketService;
import com.renvatro.android.vigicontrol.utils.AppParams;
import com.renvatro.android.vigicontrol.utils.Base64;
import com.renvatro.android.vigicontrol.utils.Constants;
import com.renvatro.android.vigicontrol.utils.ToolBox;
import com.renvatro.android.vigicontrol.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckpointDialog extends Activity {

    /**
     * Defaults to an arrival when the intent carries no round-type extra.
     */
    private String roundType = Constants.ROUND_ARRIVAL;
    Spinner checkpoints;
    RelativeLayout dialog;
    TextView noCPs;
    Button buttonSend;
    /**
     * Holds the checkpoints in the same sorted order as the spinner's adapter, so a spinner
     * position indexes this list directly.
     */
    ArrayList<CheckpointLegacy> checkpointsList;
    /**
     * Id of the send queue created in onCreate; every packet this activity sends goes through it.
     */
    private long roundQueueId;
    RelativeLayout rlCheckpoints;

    private static final String TAG = "@-CheckpointDialog";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().hasExtra("com.renvatro.android.cleanapp.round_type")) {
            this.roundType =
                    getIntent().getStringExtra("com.renvatro.android.cleanapp.round_type");
        }

        Log.d(TAG, "round type is: " + roundType);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        this.setContentView(R.layout.checkpoint_picker);

        // The queue posts JSON to the events endpoint, and its timestamp parameter is appended
        // once, at creation. It must exist before findAndInitViews, because a departure sends
        // straight from there.
        this.roundQueueId = SendPacketService.getInstance().createQueue(
                new JsonPostPacketSender(AppParams.REST_EVENTS
                        + Utils.getTimeStampParam(false)));

        findAndInitViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The application keeps this activity as its current view context only while the activity
        // is in the foreground.
        RenvaTroApplication.getAppContext().setCurrentViewContext(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        RenvaTroApplication.getAppContext().setCurrentViewContext(this);
    }

    /**
     * Shows the loading overlay and queries the rounds endpoint with a URL-encoded JSON filter on
     * cuentaId equal to the account id, plus the timestamp parameter. The full query is logged
     * Base64-encoded.
     */
    void getUserRounds() {
        this.dialog.setVisibility(View.VISIBLE);
        String protocol = RenvaTroApplication.getAppContext().getProtocol();
        String port =
                String.valueOf(RenvaTroApplication.getAppContext().getPort());
        String uri =
                protocol
                        + "://"
                        + RenvaTroApplication.getAppContext().getIp()
                        + ":"
                        + port
                        + AppParams.REST_ROUNDS
                        + Uri.encode("[{\"property\":\"cuentaId\",\"value\":" + RenvaTroApplication.getAppContext().getAccountId() + "}]");
        uri += Utils.getTimeStampParam(false);
        Log.i("CHECKPOINTS", uri);
        ToolBox.getLogDateString();
        LogRepository.addLog("Rounds query: " + Base64
                .encodeBytes(uri.getBytes()));
        HttpGetRequest get = new HttpGetRequest(uri,
                new HttpRequestListener() {

                    @Override
                    public void onRequestFinished(boolean success, String body) {
                        if (success) {
                            try {
                                JSONObject reader =
                                        new JSONObject(body);

                                JSONArray users = reader.getJSONArray("rows");
                                ArrayList<String> allRoutes = new ArrayList<>();

                                for (int i = 0; i < users.length(); i++) {
                                    // A row without userId reads as "0", which the filter below
                                    // treats as a round open to any user.
                                    String routeUserId = users.getJSONObject(i).optString("userId", "0");
                                    // When there is no current user, or that user is a superior,
                                    // every round is kept. Otherwise, for user id "17" and rows
                                    // with userId "17", "0" and "22", only the first two round ids
                                    // are kept.
                                    if (RenvaTroApplication.getAppContext().getUser_2() != null && RenvaTroApplication.getAppContext().getUser_2().getType() != Constants.USER_TYPE_SUPERIOR) {
                                        if (routeUserId.equals(RenvaTroApplication.getAppContext().getUser_2().getId()) || routeUserId.equals("0")) {
                                            allRoutes.add(users.getJSONObject(i).optString("Id", "0"));
                                        }
                                    } else {
                                        allRoutes.add(users.getJSONObject(i).optString("Id", "0"));
                                    }
                                }

                                // The kept ids are joined, for example into "5,9", for the
                                // checkpoint query. With no rounds left, the overlay is hidden and
                                // nothing else is loaded.
                                if (allRoutes.size() > 0) {
                                    String routesId = TextUtils.join(",", allRoutes);
                                    getCheckpoints(routesId);
                                } else {
                                    if (dialog != null) {
                                        dialog.setVisibility(View.GONE);
                                    }
                                }
                            } catch (JSONException e) {
                                // A malformed reply, or one without a rows array, hides the
                                // overlay and shows the rounds-loading error.
                                if (dialog != null) {
                                    dialog.setVisibility(View.GONE);
                                }
                                Toast.makeText(CheckpointDialog.this, getResources().getString(R.string.error_loading_rounds), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            if (dialog != null) {
                                dialog.setVisibility(View.GONE);
                            }
                            Toast.makeText(CheckpointDialog.this, getResources().getString(R.string.error_loading_rounds), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onProgressUpdated(int percentage) {

                    }
                });
        get.execute();
    }

    /**
     * Queries the checkpoints endpoint, filtering chp_nTipo by the fixed value 2 and routeId with
     * the ININT suffix by the quoted comma-separated round ids.
     */
    protected void getCheckpoints(String routesId) {
        String protocol = RenvaTroApplication.getAppContext().getProtocol();
        String port = String.valueOf(RenvaTroApplication.getAppContext().getPort());
        String uri = protocol + "://" + RenvaTroApplication.getAppContext().getIp()
                + ":" + port + AppParams.REST_ROUND_CHECKPOINTS + Uri.encode("[{\"property\":\"chp_nTipo\",\"value\":" + 2 + "},{\"property\":\"routeId:ININT\",\"value\":\"" + routesId + "\"}]");
        uri += Utils.getTimeStampParam(false);
        Log.i("CHECKPOINTS", uri);
        HttpGetRequest get = new HttpGetRequest(uri,
                new HttpRequestListener() {

                    @Override
                    public void onRequestFinished(boolean success, String body) {
                        // The overlay is hidden for both outcomes, before any parsing.
                        if (dialog != null) {
                            dialog.setVisibility(View.GONE);
                        }
                        SharedPreferences sp = RenvaTroApplication.getAppContext().getSharedPreferences(AppParams.CHECKPOINTS_PREFERENCES_NAME, Context.MODE_PRIVATE);

                        // A successful body is cached under key "CP" with a synchronous commit and
                        // then parsed. On failure, the last cached body is used, so checkpoints
                        // can still load offline. If nothing is cached, the empty string fails to
                        // parse and loadData shows its error toast.
                        if (success) {

                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("CP", body);
                            editor.commit();
                            loadData(body);
                        } else {
                            loadData(sp.getString("CP", ""));
                        }
                    }

                    @Override
                    public void onProgressUpdated(int percentage) {
                    }
                });
        get.execute();
    }

    /**
     * Builds the list afresh from the reply's rows, each row giving a CheckpointLegacy from its
     * trimmed chp_cReference, zon_cdescripcion and chp_cZona strings. Any missing key or bad JSON
     * aborts the whole load with the checkpoint-loading error toast.
     */
    private void loadData(String body) {
        try {
            checkpointsList = new ArrayList<>();
            List<String> cpDescriptions = new ArrayList<>();
            JSONObject reader = new JSONObject(body);

            JSONArray rows = reader.getJSONArray("rows");


            for (int i = 0; i < rows.length(); i++) {
                CheckpointLegacy cp =
                        new CheckpointLegacy(
                                rows.getJSONObject(i).getString("chp_cReference").trim(),
                                rows.getJSONObject(i).getString("zon_cdescripcion").trim(),
                                rows.getJSONObject(i).getString("chp_cZona").trim());
                checkpointsList.add(cp);
            }

            if (checkpointsList.size() > 0) {

                // Sorts by description, ignoring case, and then adds the descriptions in that same
                // order, which keeps spinner positions and list indexes aligned.
                Collections.sort(this.checkpointsList, new Comparator<CheckpointLegacy>() {
                    @Override
                    public int compare(CheckpointLegacy cp1, CheckpointLegacy cp2) {
                        return cp1.getDescription().compareToIgnoreCase(cp2.getDescription());
                    }
                });
                for (CheckpointLegacy cp : checkpointsList) {
                    cpDescriptions.add(cp.getDescription());
                }

                // The spinner is made clickable and the send button enabled only when at least one
                // checkpoint was loaded; otherwise the no-checkpoints label is shown.
                checkpoints.setClickable(true);
                buttonSend.setEnabled(true);
                buttonSend.setTextColor(getResources().getColor(R.color.black));
            } else {
                noCPs.setVisibility(View.VISIBLE);
            }

            // The adapter is set even when it is empty, which replaces any entries from an earlier
            // load.
            ArrayAdapter<String> cpAdapter = new ArrayAdapter<String>(
                    CheckpointDialog.this, R.layout.checkpoint_item, cpDescriptions);
            checkpoints.setAdapter(cpAdapter);
            checkpoints.setSelection(0);

        } catch (Exception e) {
            Toast.makeText(CheckpointDialog.this, R.string.error_loading_checkpoints, Toast.LENGTH_LONG).show();
        }
    }

    protected void findAndInitViews() {
        rlCheckpoints = (RelativeLayout) findViewById(R.id.rl_checkpoints);
        checkpoints = (Spinner) findViewById(R.id.spnTypes);
        dialog = (RelativeLayout) findViewById(com.renvatro.android.cleanapp.R.id.loadingCheckpoints);
        noCPs = (TextView) findViewById(R.id.labelNoCheckpoint);
        buttonSend = (Button) findViewById(R.id.buttonSendCheckPoint);

        buttonSend.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // An empty spinner has no selected item, so the long press then sends nothing.
                // Otherwise, the selected position picks the checkpoint id from the sorted list.
                if (checkpoints.getSelectedItem() != null) {
                    ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(500);
                    // A picker send has no QR code or beacon, and the round type doubles as the
                    // alarm name.
                    new RoundAlarmLocationListener("", "", roundType, checkpointsList.get(checkpoints.getSelectedItemPosition()).getId()).send();
                }
                return false;
            }
        });

        // Only an arrival loads the picker; any other round type hides it and sends straight away
        // from the stored arrival.
        if (this.roundType.equals(Constants.ROUND_ARRIVAL)) {
            getUserRounds();
        } else {

            rlCheckpoints.setVisibility(View.GONE);
            ArrivalMarker arrival = RenvaTroApplication.getAppContext().getLastArrival();

            if (arrival != null) {
                // Null fields of the stored marker are replaced by empty strings before the
                // listener is built.
                String qrcode = arrival.getQr() == null ? "" : arrival.getQr();
                String beacon = arrival.getBeacon() == null ? "" : arrival.getBeacon();
                String cpoint = arrival.getCpoint() == null ? "" : arrival.getCpoint();
                new RoundAlarmLocationListener(qrcode, beacon, roundType, cpoint).send();
            } else {
                // Without an earlier arrival there is nothing to depart from, so the activity
                // shows an error and closes.
                Toast.makeText(this, getText(R.string.departure_error), Toast.LENGTH_LONG).show();
                finish();
            }
        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the user's chosen language code, so this activity's
        // resources resolve in that language.
        String languageCode = RenvaTroApplication.getAppContext().getLanguage().getCode();
        super.attachBaseContext(Utils.wrapContext(newBase, languageCode));
    }

    /**
     * An inner class that sends one round event. It shares this activity's overlay, roundType and
     * queue id, and the location manager calls it back with coordinates after send.
     */
    public class RoundAlarmLocationListener implements LocationManagerDelegate {

        private String qrCode = "";
        private String beacon = "";
        private String alarmCode = "";
        private String alarmName;
        private String checkPoint;
        private String eventZone = "";

        public RoundAlarmLocationListener(String qrCode, String beacon,
                                          String alarmName, String checkPoint) {
            this.qrCode = qrCode;
            this.beacon = beacon;
            this.alarmName = alarmName;
            this.checkPoint = checkPoint;

            // The alarm code and event zone come from the alarm name: an arrival gives zone "4"
            // and a departure zone "5". Any other name leaves both as empty strings.
            if (alarmName.equals(Constants.ROUND_ARRIVAL)) {
                this.alarmCode = RenvaTroApplication.getAppContext()
                        .getArrivalAlarmCode();
                this.eventZone = "4";
            } else if (alarmName.equals(Constants.ROUND_DEPARTURE)) {
                this.alarmCode = RenvaTroApplication.getAppContext()
                        .getDepartureAlarmCode();
                this.eventZone = "5";
            }
        }

        /**
         * Shows the overlay and starts a location request with this object as the delegate, so the
         * packet is built only in the coordinates callback.
         */
        public void send() {
            if (dialog != null) {
                dialog.setVisibility(View.VISIBLE);
            }
            CustomLocationManager
                    .startRetrievingCurrentLocationWithDelegate(this, null);
        }

        @Override
        public void locationManagerFinshedWithCoords(
                CustomLocationManager locationManager, Double myPositionX,
                Double myPositionY, float accuracy, String extras) {

            // With no current user, nothing is sent and the overlay stays as it is.
            if (RenvaTroApplication.getAppContext().getUser_2() != null) {
                // An arrival stores a fresh marker before it is read back, so the packet carries
                // this send's QR code, beacon and checkpoint; a departure reuses the marker stored
                // by the earlier arrival.
                if (roundType.equals(Constants.ROUND_ARRIVAL)) {
                    RenvaTroApplication
                            .getAppContext()
                            .setLastArrival(
                                    new ArrivalMarker("", qrCode, beacon,
                                            checkPoint));
                }

                ArrivalMarker arrival = RenvaTroApplication.getAppContext()
                        .getLastArrival();
                int packetid = RenvaTroApplication.getAppContext().getPacketid();

                // The event time is the current time in milliseconds, and myPositionY is passed
                // before myPositionX. The arrival marker supplies the QR code, beacon, checkpoint
                // and NFC fields.
                EventPacket ep = new EventPacket(new SendPacketServiceListener() {

                    @Override
                    public void onSendFailed(String packetId, long queueId) {

                        if (dialog != null) {
                            dialog.setVisibility(View.GONE);
                        }


                        Toast.makeText(CheckpointDialog.this, getText(R.string.round_notification_error), Toast.LENGTH_LONG).show();

                        // After a failed send, a departure closes the activity, while an arrival
                        // stays open so the user can long-press send again.
                        if (roundType.equals(Constants.ROUND_DEPARTURE)) {
                            finish();
                        }
                    }

                    @Override
                    public void onSendComplete(String packetId, long queueId, String response) {
                        if (dialog != null) {
                            dialog.setVisibility(View.GONE);
                        }
                        // A successful send always closes the activity, whether it was an arrival
                        // or a departure.
                        finish();
                        Toast.makeText(CheckpointDialog.this, getText(R.string.round_notification_sent), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSendProgress(int progress) {

                    }
                }, (new Date()).getTime(), alarmName, packetid, 0, alarmCode,
                        RenvaTroApplication.getAppContext().getAccountId(),
                        RenvaTroApplication.getAppContext().getDeviceId_2(),
                        myPositionY.toString(), myPositionX.toString(),
                        String.valueOf(accuracy), extras, eventZone, "", arrival.getQr(),
                        arrival.getBeacon(), "",
                        RenvaTroApplication.getAppContext().getUser_2().getNumericId(), "",
                        arrival.getCpoint(), arrival.getNfc(),
                        ToolBox.getBatteryLevel(CheckpointDialog.this), "");
                Log.d(TAG, "Sending round with coords lat:" + myPositionX.toString() + " | long: " + myPositionY.toString());
                // The packet goes on this activity's queue, and the listener above handles the
                // outcome.
                SendPacketService.getInstance().sendPacket(ep, roundQueueId);
            }
        }
    }
}
