/*
 * Schedules exact wake-up alarms for round starts and checkpoints and receives them when they
 * fire. setAlarm and cancelAlarm build matching PendingIntents from an alarm number and an action.
 * When an alarm arrives, onReceive turns the "Name" and "when" extras into a title giving the
 * minutes until the start. It then posts a notification that opens RoundMapActivity and plays a
 * configurable sound.
 */
package com.renvatro.android.vigicontrol.features.common;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.roundmap.RoundMapActivity;
import com.renvatro.android.vigicontrol.helper.notifications.NotificationHelper;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AlarmReceiver extends BroadcastReceiver {

    public static final String ACTION_ALARM_ROUTES = "com.renvatro.android.vigicontrol.features.common.ALARM_ROUTES";
    public static final String ACTION_ALARM_CHECKPOINTS = "com.renvatro.android.vigicontrol.features.common.ALARM_CHECKPOINTS";
    /**
     * Base request codes. Callers add an index to one of them, so each alarm gets its own
     * PendingIntent; for example, planning row 3 becomes 1203.
     */
    public static final int ALARM_ROUND_BASE = 1200;
    public static final int ALARM_CHECKPOINT_BASE = 1300;
    public static final String TAG = "AlarmReceiver";
    public static final String TAG_LOCK =  "com.renvatro.android.vigicontrol.features.common.AlarmReceiver:Lock";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Defaults used when the intent has no extras: an empty name and a start time of 0.
        String routeName = "";
        long time =  0;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            routeName = extras.getString("Name");
            time = extras.getLong("when");
        }


        String title =  null;
        // The literal string equals ACTION_ALARM_ROUTES, so both branches compare against the two
        // declared actions.
        if (intent.getAction()!=null && intent.getAction().contentEquals("com.renvatro.android.vigicontrol.features.common.ALARM_ROUTES")) {
            // Minutes left until the stored start time, truncated by integer division. For
            // example, a start 630000 ms ahead gives 630 s, which becomes 10.
            int diff = (int) (((time-new Date().getTime())/1000) /60);
            title = String.format(RenvaTroApplication.getAppContext().getString(R.string.title_round_start), routeName , diff);
        } else if (intent.getAction()!=null && intent.getAction().contentEquals(ACTION_ALARM_CHECKPOINTS)) {
            int diff = (int) (((time-new Date().getTime())/1000) /60);
            title = String.format(RenvaTroApplication.getAppContext().getString(R.string.title_checkpoint_start), routeName , diff);
        }

        // Any other action leaves title null, so nothing is shown.
        if (title!=null) {

            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    TAG_LOCK);
            // The 3000 ms timeout lets the lock expire by itself even if the release below is
            // never reached.
            wakeLock.acquire(3000);

            showNotification(context, routeName, title);

            wakeLock.release();
        }
    }

    /**
     * The notification opens RoundMapActivity. If that activity is already on top, SINGLE_TOP
     * reuses it instead of stacking a new copy.
     */
    public void showNotification(Context c, String routeName, String title) {
        // Used to run activity when press notification
        Intent myIntent = new Intent(c, RoundMapActivity.class);

        // Reuses the activity if it is already on top
        myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(c);
        // Adds the parent activities declared in the manifest, so Back from the opened screen goes
        // through the app's normal hierarchy.
        stackBuilder.addNextIntentWithParentStack(myIntent);

        PendingIntent pending;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 0 is used on every call, so all these notifications share one
            // PendingIntent.
            pending = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pending = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationHelper mNotificationHelper = new NotificationHelper(c.getApplicationContext());
        NotificationCompat.Builder builder = mNotificationHelper.getEventNotificationChannel(
                c.getText(R.string.app_name).toString(),
                routeName,
                title);
        builder.setContentIntent(pending);

        // Set the icon and display
        builder.setSmallIcon(R.drawable.ic_menu_mapmode);
        builder.setShowWhen(true);

        Uri mSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // If reading or parsing the preference fails, the default sound is kept.
        try {
            if (!SharedPreferencesRepository.getRingtoneRonda().isEmpty()) {
                if (SharedPreferencesRepository.getRingtoneRonda().startsWith("content"))
                    mSoundURI = Uri.parse(SharedPreferencesRepository.getRingtoneRonda());
                else
                    mSoundURI = Uri.parse("android.resource://" + c.getPackageName() + "/raw/" + SharedPreferencesRepository.getRingtoneRonda().toLowerCase());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        builder.setSound(mSoundURI);

        NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // A fixed id, so each new alarm notification replaces the previous one instead of
            // adding another.
            notificationManager.notify(NotificationHelper.ROUTE_NOTIF_ID, builder.build());
            // From Android 8 the sound comes from the notification channel and the builder's sound
            // is ignored, so the chosen sound is played directly here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    RingtoneManager.getRingtone(c, mSoundURI).play();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

    }

    /**
     * Schedules an RTC_WAKEUP alarm at the exact wall-clock time. On API 23+ it also fires in
     * Doze. A time already in the past fires at once.
     */
    public static void setAlarm(Bundle bundle, long time, int alarm, String action) {
        Log.i(TAG, "Set alarm for :" + new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault()).format(new Date(time)));
        AlarmManager alarmManager = (AlarmManager) RenvaTroApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);

        PendingIntent pendingIntent = getPendingIntent(bundle, alarm, action);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //API 23
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
    }

    public static void cancelAlarm(int alarm, String action) {
        AlarmManager alarmManager = (AlarmManager) RenvaTroApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);

        // PendingIntent matching ignores extras, so an empty Bundle finds the alarm set earlier
        // with the same number and action.
        PendingIntent pendingIntent = getPendingIntent(new Bundle(), alarm, action);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * The alarm number is the request code. With FLAG_UPDATE_CURRENT, setting the same number and
     * action again updates the extras of the existing PendingIntent, and the new set call then
     * replaces the earlier alarm.
     */
    private static PendingIntent getPendingIntent(Bundle bundle, int alarm, String action) {
        Intent intent = new Intent(RenvaTroApplication.getAppContext().getApplicationContext(), AlarmReceiver.class);
        intent.setAction(action);
        intent.putExtras(bundle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //API 23
            return PendingIntent.getBroadcast(RenvaTroApplication.getAppContext().getApplicationContext(), alarm, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            return PendingIntent.getBroadcast(RenvaTroApplication.getAppContext().getApplicationContext(), alarm, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }
}
