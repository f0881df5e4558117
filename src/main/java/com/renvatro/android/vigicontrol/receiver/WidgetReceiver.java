/*
 * Handles taps on the home-screen widget: each broadcast vibrates, checks for a stored user who is
 * not a superior, then acts on its action. SOS opens the alarm map with the stored SOS codes and
 * news opens the round report screen. Arrival and departure create a SendPacketService queue and
 * send a round event. The inner listener fetches the current location, builds an event packet from
 * it and shows the widget's progress view until the send succeeds or fails.
 */
package com.renvatro.android.vigicontrol.receiver;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.alarm.AlarmsMapActivity;
import com.renvatro.android.vigicontrol.features.dialogs.CheckpointDialog;
import com.renvatro.android.vigicontrol.features.roundreport.RoundReportActivity;
import com.renvatro.android.vigicontrol.helper.locationold.CustomLocationManager;
import com.renvatro.android.vigicontrol.helper.locationold.LocationManagerDelegate;
import com.renvatro.android.vigicontrol.service.connectivity.SendPacketServiceListener;
import com.renvatro.android.vigicontrol.service.connectivity.impl.EventPacket;
import com.renvatro.android.vigicontrol.service.connectivity.impl.JsonPostPacketSender;
import com.renvatro.android.vigicontrol.service.connectivity.impl.SendPacketService;
import com.renvatro.android.vigicontrol.service.impl.BeaconTrackingService;
import com.renvatro.android.vigicontrol.utils.AppParams;
import com.renvatro.android.vigicontrol.utils.Constants;
import com.renvatro.android.vigicontrol.utils.ToolBox;
import com.renvatro.android.vigicontrol.widget.WidgetProvider;

import java.util.Date;

public class WidgetReceiver extends BroadcastReceiver {

    // Constants de l'Intents
    public static final String SOS_INTENT = "com.renvatro.android.vigicontrol.action.VigiControlSosIntent";
    /**
     * onReceive compares the incoming action with these strings; any other action passes the user
     * checks and then does nothing.
     */
    public static final String ARRIVAL_INTENT = "com.renvatro.android.vigicontrol.action.VigiControlArrivalIntent";
    public static final String DEPARTURE_INTENT = "com.renvatro.android.vigicontrol.action.VigiControlDepartureIntent";
    public static final String NEWS_INTENT = "com.renvatro.android.vigicontrol.action.VigiControlNewsIntent";

    /**
     * Event queue for the current arrival or departure; the inner listener reads it only when its
     * location arrives, not when the listener is constructed.
     */
    private long roundQueueId;

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("Widget", "broadcast recibido");

        // Vibración de aviso
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 500 ms before the user checks, so even ignored taps give feedback.
        vibrator.vibrate(500);


        // Without a stored user only a toast is shown; a superior user gets neither a toast nor an
        // action.
        if(RenvaTroApplication.getAppContext().getUser_2()== null){
            Toast.makeText(context, context.getText(R.string.no_user),Toast.LENGTH_LONG).show();
            return;
        }else if(RenvaTroApplication.getAppContext().getUser_2().getType() == Constants.USER_TYPE_SUPERIOR){
            return;
        }


        // INTENTS ----------------------------------------------------------------------
        if (intent.getAction().equals(SOS_INTENT)) {
            // NEW_TASK is needed because a receiver has no activity to start from;
            // REORDER_TO_FRONT brings an existing map activity forward instead of stacking a new
            // one.
            Intent i = new Intent(RenvaTroApplication.getAppContext(), AlarmsMapActivity.class);
            i.putExtra("code", RenvaTroApplication.getAppContext().getSosAlarmCode());
            i.putExtra("cancelCode", RenvaTroApplication.getAppContext().getSosCancelAlarmCode());
            i.putExtra("alarm", Constants.SOS);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(i);
        }

        if (intent.getAction().equals(ARRIVAL_INTENT)) {
            String beaconCode = "";

            roundQueueId = SendPacketService.getInstance().createQueue(new JsonPostPacketSender(AppParams.REST_EVENTS));

            //leo el advertisment del beacon
            if (BeaconTrackingService.beacon != null) {
                // The static last-seen beacon from BeaconTrackingService becomes the code sent
                // with the event; an empty code means no beacon was read.
                beaconCode = BeaconTrackingService.getBeaconString(BeaconTrackingService.beacon);
            }

            //si no hay beacon se manda a escanear, si no se envia el arribo solo
            if (beaconCode.equals("")) { //si no hay beacon
                // Reached only when no beacon code was read: the arrival is left to the checkpoint
                // dialog, which receives the round type under this extra key.
                Intent i = new Intent(context, CheckpointDialog.class);
                i.putExtra("com.renvatro.android.cleanapp.round_type", Constants.ROUND_ARRIVAL);

                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);

            } else if(!beaconCode.equals("") && BeaconTrackingService.beaconArrivalSent){ // si hay beacon y ya se mando el arribo
                // A beacon was read and the beacon service already reported arrival, so nothing is
                // sent again.
                Toast.makeText(context,context.getText(R.string.arrival_sent_auto),Toast.LENGTH_LONG).show();

            } else{ //si hay beacon y no se mando el arribo, mandar evento de arribo
                // A beacon was read but no arrival has gone out yet, so it is sent with the beacon
                // code and an empty QR code.
                new RoundAlarmLocationListener("", beaconCode, Constants.ROUND_ARRIVAL, context).send();
            }
        }

        // Departure skips the beacon branches and is always sent, with the beacon code when one is
        // known and an empty string otherwise.
        if (intent.getAction().equals(DEPARTURE_INTENT)) {
            String beaconCode = "";

            //leo el advertisment del beacon
            if (BeaconTrackingService.beacon != null) {
                beaconCode = BeaconTrackingService.getBeaconString(BeaconTrackingService.beacon);
            }

            roundQueueId = SendPacketService.getInstance().createQueue(new JsonPostPacketSender(AppParams.REST_EVENTS));

            new RoundAlarmLocationListener("", beaconCode, Constants.ROUND_DEPARTURE, context).send();
        }

        if (intent.getAction().equals(NEWS_INTENT)) {
            Intent i = new Intent(RenvaTroApplication.getAppContext(), RoundReportActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    /**
     * Non-static inner class, so it can read roundQueueId from the enclosing receiver; one
     * instance carries one event from send through to the packet result.
     */
    public class RoundAlarmLocationListener implements LocationManagerDelegate {

        private String qrCode = "";
        private String beacon = "";
        private String alarmCode = "";
        private String eventZone = "";

        private Context context;
        private String alarmName;

        public RoundAlarmLocationListener(String qrCode, String beacon, String alarmName, Context context) {
            super();
            this.qrCode = qrCode;
            this.beacon = beacon;
            this.context = context;
            this.alarmName = alarmName;

            // Arrival maps to event zone 4 and departure to 5, each with its own stored alarm
            // code; any other name leaves both empty.
            if (alarmName.equals(Constants.ROUND_ARRIVAL)) {
                this.alarmCode = RenvaTroApplication.getAppContext().getArrivalAlarmCode();
                this.eventZone = "4";
            } else if (alarmName.equals(Constants.ROUND_DEPARTURE)) {
                this.alarmCode = RenvaTroApplication.getAppContext().getDepartureAlarmCode();
                this.eventZone = "5";
            }

        }

        /**
         * Shows or hides the progress view on every placed instance of the WidgetProvider widget
         * at once.
         */
        private void setProgress(boolean value) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget);
            remoteViews.setViewVisibility(R.id.widget_progress, value ? View.VISIBLE : View.GONE);
            ComponentName componentName = new ComponentName(context.getPackageName(), WidgetProvider.class.getName());

            // A partial update keeps the buttons' click intents; a full update would replace them.
            AppWidgetManager manager = AppWidgetManager.getInstance(RenvaTroApplication.getAppContext());
            manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(componentName), remoteViews);
        }

        /**
         * Shows progress first, then requests a location; the result arrives later in
         * locationManagerFinshedWithCoords, and progress is hidden once the packet send succeeds
         * or fails.
         */
        public void send() {
            setProgress(true);
            CustomLocationManager.startRetrievingCurrentLocationWithDelegate(this, null);
        }

        @Override
        public void locationManagerFinshedWithCoords(CustomLocationManager locationManager, Double locationx, Double locationy, float currentAccuracy, String locationMethod) {
            // The user is checked again after the wait for a location; without one, no packet is
            // built or sent.
            if (RenvaTroApplication.getAppContext().getUser_2() != null) {
                int packetid = RenvaTroApplication.getAppContext().getPacketid();

                // The packet carries the current time, round name, packet id, alarm code, account,
                // device, location as y then x with accuracy and method, event zone, QR and beacon
                // codes, the user's numeric id and battery level; its other fields are empty or
                // zero. Both send outcomes hide the progress view and show a toast, and progress
                // updates are ignored.
                EventPacket packet = new EventPacket(new SendPacketServiceListener() {
                    @Override
                    public void onSendComplete(String data, long tag, String url) {
                        setProgress(false);
                        Toast.makeText(context,context.getText(R.string.round_notification_sent),Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSendFailed(String data, long tag) {
                        setProgress(false);
                        Toast.makeText(context,context.getText(R.string.round_notification_error),Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSendProgress(int id) {
                    }
                }, (new Date()).getTime(), alarmName, packetid, 0, alarmCode, RenvaTroApplication.getAppContext().getAccountId(),
                        RenvaTroApplication.getAppContext().getDeviceId_2(), locationy.toString(), locationx.toString(), String.valueOf(currentAccuracy),
                        locationMethod, eventZone, "", qrCode, beacon, "",
                        RenvaTroApplication.getAppContext().getUser_2().getNumericId(), "", "",
                        "", ToolBox.getBatteryLevel(this.context), "");


                // Sent on roundQueueId as it stands when the location arrives, which is normally
                // the queue created by the broadcast that started this send.
                SendPacketService.getInstance().sendPacket(packet, roundQueueId);
            }
        }
    }
}
