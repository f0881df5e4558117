/*
 * Android service that sends the events the application keeps pending, one at a time, always
 * taking the first one in the list returned by getPendingEventsToSend. Each event goes through
 * SendPacketService, either as a file upload or as an alarm event packet. On success the event is
 * removed from the store and the next one is tried. On failure the service asks the application to
 * reschedule it with an incremented retry number, then stops. The volatile sending flag keeps a
 * new start command from beginning a second send while one is in flight.
 */
package com.renvatro.android.vigicontrol.service.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.model.PendingEvent;
import com.renvatro.android.vigicontrol.service.connectivity.SendPacketServiceListener;
import com.renvatro.android.vigicontrol.service.connectivity.impl.EventPacket;
import com.renvatro.android.vigicontrol.service.connectivity.impl.FilePacket;
import com.renvatro.android.vigicontrol.service.connectivity.impl.JsonPostFileSender;
import com.renvatro.android.vigicontrol.service.connectivity.impl.JsonPostPacketSender;
import com.renvatro.android.vigicontrol.service.connectivity.impl.SendPacketService;
import com.renvatro.android.vigicontrol.utils.AppParams;
import com.renvatro.android.vigicontrol.utils.Constants;
import com.renvatro.android.vigicontrol.utils.SendRoundTask;
import com.renvatro.android.vigicontrol.utils.ToolBox;

import java.io.File;
import java.util.ArrayList;

public class SendPendingEventService extends Service {

    private final String TAG = "@-EVENT_SERVICE";
    public static final String RETRY_NUMBER = "RETRY_NUMBER";
    /**
     * Retry numbers 0 through 3 schedule another attempt; a failure on retry 4 schedules nothing
     * more.
     */
    private final int MAX_RETRIES = 4;

    SendRoundTask task;
    /**
     * dbId, desc and name describe the event currently being sent. The shared listener reads them
     * when the send ends, which works because only one send runs at a time.
     */
    String dbId;
    String desc = "";
    String name = "";
    /**
     * Each send queue is created on first use and reused for the life of this service instance; -1
     * means the queue has not been created yet.
     */
    private long eventQueueId = -1;
    private long fileQueueId = -1;

    private int lastRetry = 0;
    private volatile boolean sending = false;

    @Override
    public void onCreate() {

        super.onCreate();
        Log.d(TAG, "Creado");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Nothing is done until the application has a server IP. The retry number comes from the
        // starting intent; on a sticky restart the intent is null and the previous value is kept.
        if (RenvaTroApplication.getAppContext().getIp() != null) {
            if (intent != null) {
                this.lastRetry = intent.getIntExtra(RETRY_NUMBER, 0);
            }
            if (!sending) {
                checkForPendingRounds();
            }
        }

        return Service.START_STICKY;
    }

    private void checkForPendingRounds() {

        SendPacketServiceListener listener;

        Log.d(TAG, "Chequeando");
        ArrayList<PendingEvent> pendings = RenvaTroApplication.getAppContext().getPendingEventsToSend();
        Log.d(TAG, "Pendientes " + pendings.size());
        if (pendings.size() > 0) {

            PendingEvent pendingEvent = pendings.get(0);

            dbId = pendingEvent.getDbId();
            ToolBox.getLogDateString();

            listener = new SendPacketServiceListener() {
                @Override
                public void onSendProgress(int progress) {

                }

                @Override
                public void onSendComplete(String result, long queueId, String sql) {

                    // On success the event is removed and the next pending one is tried. The
                    // service works through the whole list this way and stops itself once the list
                    // is empty.
                    LogRepository.addLog(desc + " FROM BACKGROUND OK. NAME: " + name.replace("'", "''"));
                    Log.d(TAG, desc + " FROM BACKGROUND OK. NAME: " + name.replace("'", "''"));
                    RenvaTroApplication.getAppContext().removePendingEventToSend(dbId);
                    sending = false;
                    checkForPendingRounds();

                }

                @Override
                public void onSendFailed(String errorMessage, long queueId) {

                    LogRepository.addLog(desc + " FROM BACKGROUND FAILED. NAME: " + name.replace("'", "''"));
                    // Example: a failure while lastRetry is 2 schedules the service with retry 3.
                    // The service stops either way, and the event stays stored.
                    if (lastRetry < MAX_RETRIES) {
                        RenvaTroApplication.getAppContext().scheduleSendPendingEventService(1, lastRetry + 1);
                    }
                    sending = false;
                    stopSelf();
                }
            };

            try {

                if (pendingEvent.getType() == Constants.FILE_EVENT) {

                    desc = "FILE";

                    FilePacket file = pendingEvent.parseFilePacket();
                    name = file.getFile();

                    // A file that no longer exists on disk is logged and dropped from the store
                    // without a send attempt.
                    if (!new File(file.getFile()).exists()) {

                        LogRepository.addLog(desc + " NOT FOUND. NAME: " + name.replace("'", "''"));
                        RenvaTroApplication.getAppContext().removePendingEventToSend(dbId);

                    } else {

                        LogRepository.addLog(desc + " SEND ATTEMPT. NAME: " + name.replace("'", "''"));

                        file.setSendSmsOnFail(false);
                        file.setListener(listener);
                        if (fileQueueId == -1) {
                            fileQueueId = SendPacketService.getInstance().createQueue(new JsonPostFileSender(AppParams.REST_UPLOAD_FILES));
                        }
                        // sending is set just before the packet is handed over, so a start command
                        // arriving meanwhile does not begin a second send.
                        sending = true;
                        SendPacketService.getInstance().sendPacket(file, fileQueueId);

                    }
                } else if (pendingEvent.getType() == Constants.ALARM_EVENT) {

                    desc = "EVENT";

                    EventPacket event = pendingEvent.parseEventPacket();
                    name = "" + event.getAlarmName();

                    LogRepository.addLog(desc + " SEND ATTEMPT. NAME: " + name.replace("'", "''"));

                    event.setSendSmsOnFail(false);
                    event.setUseCurrentDateTime(false);
                    event.setListener(listener);

                    if (eventQueueId == -1) {
                        eventQueueId = SendPacketService.getInstance().createQueue(new JsonPostPacketSender(AppParams.REST_EVENTS));
                    }
                    sending = true;
                    SendPacketService.getInstance().sendPacket(event, eventQueueId);
                }

            } catch (Exception e) {
                // A parsing or setup failure drops the event from the store. Only the first 50
                // characters of the message are logged, and String.valueOf turns a null message
                // into the text "null".
                sending = false;
                e.printStackTrace();
                String message = String.valueOf(e.getMessage());
                LogRepository.addLog(desc + " " + message.substring(0, Math.min(50, message.length())) + ". NAME: " + name.replace("'", "''"));
                RenvaTroApplication.getAppContext().removePendingEventToSend(dbId);
            }

        } else {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        Log.d(TAG, "Destruido");

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
