/*
 * Android service that resends stored rounds one at a time with SendRoundTask and gets the results
 * back as its SendRoundTaskListener. Work starts only in onCreate, so a start command sent to an
 * instance that is already running starts nothing new. A success removes the first pending round
 * and continues with the next. A failure saves where the send stopped, asks the application to
 * reschedule the service, and stops it.
 */
package com.renvatro.android.vigicontrol.service.impl;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.model.Round;
import com.renvatro.android.vigicontrol.model.RoundPosition;
import com.renvatro.android.vigicontrol.utils.SendRoundTask;
import com.renvatro.android.vigicontrol.utils.SendRoundTaskListener;

import java.util.ArrayList;

public class SendPendingRoundService extends Service implements SendRoundTaskListener {

    private final String TAG = "PENDING_ROUND";
    SendRoundTask task;

    @Override
    public void onCreate() {

        super.onCreate();
        Log.d(TAG, "Creado");

        if (RenvaTroApplication.getAppContext().getIp() != null) {
            checkForPendingRounds();
        } else {
            stopSelf();
        }

    }

    private void checkForPendingRounds() {

        Log.d(TAG, "Chequeando");
        ArrayList<Round> pendings = RenvaTroApplication.getAppContext().getPendingRoundsToSend();
        Log.d(TAG, "Pendientes " + pendings.size());
        if (pendings.size() > 0) {

            Round round = pendings.get(0);
            String roundName = round.getName();
            String event = "SEND_ROUND";

            // A round with id "-1" stands for creating an NFC checkpoint and is logged under the
            // name of its first position; get(0) requires such a round to hold at least one
            // position.
            if (round.getId().equals("-1")) {
                RoundPosition position = round.getPositions().get(0);
                roundName = position.getName();
                event = "CREATE NFC_CHECKPOINT";
            }

            LogRepository.addLog(event + " RETRY ATTEMPT. NAME: " + roundName.replace("'", "''"));

            // The task starts from the round's stored next position, which an earlier failed run
            // may have saved.
            task = new SendRoundTask(this, round.getPositions(), round.getName(), round.getId(), round.getNextPositionToSend());
            // Up to API level 12 plain execute is used. Later levels use the thread pool, so this
            // task does not queue behind other AsyncTasks on the default serial executor.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
                task.execute();
            } else {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
    public int onStartCommand(Intent intent, int flags, int startId) {

        return Service.START_STICKY;

    }

    @Override
    public void onSendFinished(boolean success, String positionId,
                               String positionName,
                               int nextPositionToSend) {

        // The callback does not say which round finished, so the first pending round is taken as
        // the one just sent. If none is left, the name is empty and the store is not touched.
        ArrayList<Round> pendings = RenvaTroApplication.getAppContext().getPendingRoundsToSend();
        Round round = null;

        if (pendings.size() > 0) {

            round = pendings.get(0);

        }

        String roundName = round != null ? round.getName() : "";
        String event = "SEND_ROUND SEND ";

        if (round != null && round.getId().equals("-1")) {

            RoundPosition position = round.getPositions().get(0);
            roundName = position.getName();
            event = "CREATE NFC_CHECKPOINT";

        }

        if (success) {

            LogRepository.addLog(event + " FROM BACKGROUND OK. NAME: " + roundName.replace("'", "''"));

            if (round != null) {
                // Removing the round before checking again moves the loop on to the next round;
                // once the list is empty the service stops.
                RenvaTroApplication.getAppContext().removePendingRoundToSend(round.getDbId());
            }

            checkForPendingRounds();

        } else {

            if (round != null) {
                // Saving positionId and nextPositionToSend lets the rescheduled run start from the
                // position where this run stopped.
                RenvaTroApplication.getAppContext().editPendingRoundToSend(round.getDbId(), positionId, nextPositionToSend);
            }

            LogRepository.addLog(event + " FROM BACKGROUND FAILED. NAME: " + roundName.replace("'", "''"));

            RenvaTroApplication.getAppContext().scheduleSendPendingRoundsService();
            stopSelf();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onSendProgress(int progress) {

    }
}
