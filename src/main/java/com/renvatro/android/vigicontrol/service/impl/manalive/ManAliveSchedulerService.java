/*
 * Handles the two alarms that open and close a liveness-control window; each arrives as a start
 * command with the action "manAliveStart" or "manAliveEnd". At the start it resets the send flags
 * in the man-alive preferences and broadcasts a check request, but only if the stored window end
 * is still ahead. At the end, if the send-status flag is still false, it reports a failure event
 * whose name depends on the offline flag left by ManAliveConfigService.retry. It then clears that
 * offline state and starts the config service again, so that the next window is fetched. It runs
 * in the foreground with a notification whose sound and text come from app settings.
 */
package com.renvatro.android.vigicontrol.service.impl.manalive;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.flowinit.SplashActivity;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.helper.notifications.NotificationHelper;
import com.renvatro.android.vigicontrol.service.connectivity.SendPacketServiceListener;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;
import com.renvatro.android.vigicontrol.utils.AppParams;
import com.renvatro.android.vigicontrol.utils.Constants;
import com.renvatro.android.vigicontrol.utils.ToolBox;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ManAliveSchedulerService extends Service {

    MediaPlayer player;

    public ManAliveSchedulerService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        showNotificationAndStart();
    }

    public void showNotificationAndStart() {
        Intent notificationIntent = new Intent(this, SplashActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0,
                        notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        // A built-in ringtone name is lowercased and mapped to a raw resource URI, while a custom
        // ringtone is already a URI string. Any exception, such as a null name, leaves sound null
        // so that setSound is skipped.
        String sonidoAlarma = RenvaTroApplication.getAppContext().getManAliveRingtone();
        Uri sound = null;
        boolean sonidoPersonalizado = RenvaTroApplication.getAppContext().isManAliveRingtoneCustom();
        try {
            if (!sonidoPersonalizado) {
                sound = Uri.parse("android.resource://" + getPackageName() + "/raw/" + sonidoAlarma.toLowerCase());
            } else {
                sound = Uri.parse(sonidoAlarma);
            }
        } catch (Exception ex) {
        }

        NotificationHelper notif = new NotificationHelper(getApplicationContext());
        String channelId = getText(R.string.app_name).toString();
        String notifText;
        try {
            // optString returns an empty string for a missing key, so a missing or empty button
            // name falls back to the default text. Config that does not parse as JSON falls back
            // to the same text.
            JSONObject esquemaRenvaTroConfig = new JSONObject(SharedPreferencesRepository.getConfig());
            if (esquemaRenvaTroConfig.optString("btnHomeHombreVivoNombre").contentEquals(""))
                notifText = getString(R.string.hombre_vivo);
            else
                notifText = esquemaRenvaTroConfig.optString("btnHomeHombreVivoNombre");
        } catch (JSONException e) {
            e.printStackTrace();
            notifText = getString(R.string.hombre_vivo);
        }

        NotificationCompat.Builder notifBuilder = notif.getBackgroundNotificationChannel(channelId, notifText);

        notifBuilder.setContentIntent(pendingIntent);
        if (sound != null) {
            notifBuilder.setSound(sound);
        }
        startForeground(NotificationHelper.MAN_ALIVE_NOTIF_ID, notifBuilder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action is ignored without calling stopSelf.
        if (intent == null || intent.getAction() == null)
            return Service.START_REDELIVER_INTENT;

        // The window bounds are the millisecond values that scheduleControl stored.
        Date actual = Calendar.getInstance().getTime();
        Date start = new Date(RenvaTroApplication.getAppContext().getManAliveStartMillis());
        Date end = new Date(RenvaTroApplication.getAppContext().getManAliveEndMillis());

        // When the feature is disabled, the service stops for either action without reporting
        // anything.
        if (RenvaTroApplication.getAppContext().getManAliveEnabled() == 0) {
            stopSelf();
        } else if (intent.getAction().equals("manAliveStart")) {
            // A start alarm that fires after the stored end time does nothing except stop the
            // service.
            if (end.after(actual)) {
                if (RenvaTroApplication.getAppContext().getUser_2() != null) {
                    SharedPreferences.Editor editor =
                            this.getSharedPreferences(AppParams.MAN_ALIVE_PREFERENCES_NAME, Service.MODE_PRIVATE).edit();
                    // Both flags start as false for each new window. The end branch reads
                    // manAliveSendStatus to decide whether to report a failure.
                    editor.putBoolean("manAliveSendStatus", false);
                    editor.putBoolean("failed_pattern", false);
                    editor.commit();
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);

                    LogRepository.addLog("MAN_ALIVE START");
                    // The broadcast is sent with no extras.
                    Intent i = new Intent("com.renvatro.android.vigicontrol.CHECK_MAN_ALIVE");
                    sendBroadcast(i);
                }
            }
            stopSelf();
        } else if (intent.getAction().equals("manAliveEnd")) {

            SharedPreferences.Editor editor;

            SharedPreferences prefs = this.getSharedPreferences(AppParams.MAN_ALIVE_PREFERENCES_NAME, Service.MODE_PRIVATE);
            boolean manAliveSendStatus = prefs.getBoolean("manAliveSendStatus", false);

            // A true send status, or a missing user, ends the window without a report.
            if ((!manAliveSendStatus) && (RenvaTroApplication.getAppContext().getUser_2()) != null) {

                Log.i("Check Man Alive", "señal no enviada por el usuario");
                String timestamp = ToolBox.getLogDateString();
                // On the failure path the service stops only from these callbacks, after the
                // report is sent or fails; progress updates are ignored.
                SendPacketServiceListener listener = new SendPacketServiceListener() {
                    @Override
                    public void onSendComplete(String timestamp, long originalQueueId, String response) {
                        stopSelf();
                    }

                    @Override
                    public void onSendFailed(String timestamp, long originalQueueId) {
                        stopSelf();
                    }

                    @Override
                    public void onSendProgress(int percentage) {
                    }
                };

                SharedPreferences prefsMAO = this.getSharedPreferences(AppParams.MAN_ALIVE_OFFLINE_PREFERENCES_NAME, Service.MODE_PRIVATE);
                // The offline flag set by ManAliveConfigService.retry chooses which failure name
                // is reported, while the event code stays the same.
                if (prefsMAO.getBoolean("offline", false)) {
                    LogRepository.addLog("MAN_ALIVE USER FAILED OFFLINE CONTROL");
                    RenvaTroApplication.getAppContext().notifyManAliveFailed("MAN_ALIVE_USER_FAILED_OFFLINE_CONTROL", Constants.EVENT_ALARM_ALIVE_FAIL, listener);
                } else {
                    LogRepository.addLog("MAN_ALIVE STOP");
                    RenvaTroApplication.getAppContext().notifyManAliveFailed("MAN_ALIVE_USER_FAILED_ONLINE_CONTROL", Constants.EVENT_ALARM_ALIVE_FAIL, listener);
                }

                // Clearing the offline preferences resets both the flag and the retry counter
                // before a new fetch begins.
                editor = prefsMAO.edit();
                editor.clear();
                editor.commit();

                // Starting the config service again fetches the next control, which links one
                // window to the next.
                RenvaTroApplication.getAppContext().startManAliveConfigService();
            } else {
                stopSelf();
            }
        }
        // Returned for every action, including the branches that have already called stopSelf.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
