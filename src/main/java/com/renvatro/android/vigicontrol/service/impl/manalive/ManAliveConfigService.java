/*
 * Runs as a foreground service that obtains the next liveness-control time and turns it into a
 * pair of alarms. onStartCommand hands the work to a ManAliveNextAlarm, which calls back into
 * scheduleControl on success or into retry on failure. retry counts failures in the offline
 * preferences file. After enough failures it sets the offline flag and schedules a control
 * locally, at a random time, instead of fetching again. scheduleControl stores the window bounds
 * in the application object and sets two wake-up alarms that start ManAliveSchedulerService with
 * the actions it dispatches on.
 */
package com.renvatro.android.vigicontrol.service.impl.manalive;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.flowinit.SplashActivity;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.helper.notifications.NotificationHelper;
import com.renvatro.android.vigicontrol.utils.AppParams;

import java.util.Calendar;
import java.util.Random;
import java.util.Timer;

public class ManAliveConfigService extends Service {

    /**
     * Fetcher created for each accepted start command and kept so onDestroy can cancel it.
     */
    ManAliveNextAlarm task;
    Timer timer;

    public ManAliveConfigService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // startForeground runs here because onCreate precedes onStartCommand, so the service is in
        // the foreground before any fetch begins.
        showNotificationAndStart();
    }

    public void showNotificationAndStart() {
        Intent notificationIntent = new Intent(this, SplashActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0,
                        notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationHelper notif = new NotificationHelper(getApplicationContext());
        String channelId = getText(R.string.app_name).toString();
        String notifText = getText(R.string.man_alive_config).toString();
        NotificationCompat.Builder notifBuilder = notif.getBackgroundNotificationChannel(channelId, notifText);

        notifBuilder.setContentIntent(pendingIntent);
        startForeground(NotificationHelper.MAN_ALIVE_CONFIG_NOTIF_ID, notifBuilder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an IP or a user, no fetch is started and the service stops.
        if (RenvaTroApplication.getAppContext().getIp() != null && RenvaTroApplication.getAppContext().getUser_2() != null) {
            task = new ManAliveNextAlarm(this);
            task.execute();
        } else {
            stopSelf();
        }
        // Returned on both branches, so if the process is killed while the service is still
        // started, the system redelivers the last intent and the fetch runs again.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Called by the fetcher on a failed fetch. The failure count is stored under "retries" in the
     * offline preferences. When the count is 0 or 1 it is incremented and a new fetch is
     * requested. When it reads 2, which is the third consecutive failure, the file is cleared
     * (which also resets the count) and a local offline control is scheduled.
     */
    public void retry() {
        SharedPreferences prefs = getSharedPreferences(AppParams.MAN_ALIVE_OFFLINE_PREFERENCES_NAME, Service.MODE_PRIVATE);
        int retries = prefs.getInt("retries", 0);
        if (retries == 2) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.putBoolean("offline", true);
            editor.commit();
            LogRepository.addLog("MAN_ALIVE NEXT OFFLINE CONTROL CONFIGURED");

            // The offline control is set for now plus min plus a random offset. The random bound
            // defaults to 10 and becomes max only when min and max are equal and positive.
            // Example: min 5 and max 5 give 5 + nextInt(5), which is 5 to 9 minutes; min 3 and max
            // 8 give 3 + nextInt(10), which is 3 to 12. The bound is always 10 or a positive max,
            // so nextInt never receives zero.
            Calendar f = Calendar.getInstance();
            Random randomGenerator = new Random();
            int funcRandom = 10;
            if ((RenvaTroApplication.getAppContext().getManAliveOfflineRandomMax() - RenvaTroApplication.getAppContext().getManAliveOfflineRandomMin() == 0) && (RenvaTroApplication.getAppContext().getManAliveOfflineRandomMax() > 0)) {
                funcRandom = RenvaTroApplication.getAppContext().getManAliveOfflineRandomMax();
            }
            funcRandom = RenvaTroApplication.getAppContext().getManAliveOfflineRandomMin() + randomGenerator.nextInt(funcRandom);
            f.add(Calendar.MINUTE, funcRandom);
            Log.i("MAN_ALIVE", "OFFLINE RANDOM " + funcRandom);
            scheduleControl(f);
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("retries", retries + 1);
            editor.commit();
            Log.i("Man Alive Next", "empieza reintento ");
            RenvaTroApplication.getAppContext().retryManAliveConfigService();
        }
        // Both branches stop this instance, and the requested retry or the scheduled alarms carry
        // the flow on.
        stopSelf();
    }

    /**
     * Stores the control window that opens at start and lasts the wait-for-user seconds, and sets
     * the alarms that open and close it in ManAliveSchedulerService.
     */
    public void scheduleControl(Calendar start) {
        // Cloned so that adding the wait seconds does not move start. Example: a start of 10:00:00
        // with 90 wait seconds gives an end of 10:01:30.
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.SECOND, RenvaTroApplication.getAppContext().getManAliveWaitForUserSeconds());
        RenvaTroApplication.getAppContext().setManAliveConfigurationDatetime(start.getTimeInMillis(), end.getTimeInMillis());
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The two PendingIntents share request code 0 but differ in action, so they are distinct
        // and neither alarm replaces the other. Calling this method again replaces both earlier
        // alarms, because the matching PendingIntents are reused.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, start.getTimeInMillis(), PendingIntent.getService(this, 0,
                new Intent(this, ManAliveSchedulerService.class).setAction("manAliveStart"), PendingIntent.FLAG_IMMUTABLE));
        alarmMgr.set(AlarmManager.RTC_WAKEUP, end.getTimeInMillis(), PendingIntent.getService(this, 0,
                new Intent(this, ManAliveSchedulerService.class).setAction("manAliveEnd"), PendingIntent.FLAG_IMMUTABLE));
    }

    @Override
    public void onDestroy() {
        // task is null when the start command stopped early without creating it.
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }
}
