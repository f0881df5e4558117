/*
 * Shows a full-width countdown dialog that the back key cannot close before an alarm is raised. A
 * long press on the cancel button aborts the alarm, and for the SOS alarm a second long-press
 * button fires it at once. A java.util.Timer ticks every second on its own thread and posts to a
 * Handler, so the countdown label is changed on the thread that built the dialog. When the
 * countdown runs out without a cancel, or fire-now is pressed, the timer stops, the dialog
 * dismisses if its activity is alive, and the listener gets onFinished(null); cancelling never
 * calls the listener.
 */
package com.renvatro.android.vigicontrol.features.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.utils.Constants;

import java.util.Timer;
import java.util.TimerTask;

public class CancelAlarmDialog extends Dialog {

    DialogListener listener;
    private Context context;

    private String alarm;
    private String cancelCode;
    private int initialTimer;
    private TextView labelTimer;
    private Timer timer;
    private Handler handler;
    private boolean cancel = false;

    /**
     * The alarm string must be non-null because equals is called on it, and the context must be an
     * Activity because the dismiss checks cast it to one.
     */
    public CancelAlarmDialog(Context context, String alarm, String cancelCode, DialogListener dialogListener) {
        super(context, R.style.CustomDialogTheme);
        if (alarm.equals(Constants.SOS)) {
            this.setContentView(R.layout.cancel_sos_alarm);
        } else {
            this.setContentView(R.layout.cancel_alarm);
        }
        this.context = context;
        this.alarm = alarm;
        this.cancelCode = cancelCode;
        if (dialogListener != null) {
            this.listener = dialogListener;
        }

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        // The timer value is in milliseconds, because runTime divides it by 1000 to show whole
        // seconds.
        this.initialTimer = RenvaTroApplication.getAppContext().getTimer();
        // This call also starts the timer, so the countdown begins when the dialog is constructed,
        // not when it is shown.
        findAndInitViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected void findAndInitViews() {
        Button cancelAlarmButton = (Button) findViewById(R.id.buttonCancel);
        cancelAlarmButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                ((Vibrator) context.getSystemService(context.VIBRATOR_SERVICE)).vibrate(500);
                cancelAlarm();
                // Returning false leaves the long click unconsumed.
                return false;
            }

        });

        if (alarm.equals(Constants.SOS)) {
            Button fireNow = (Button) findViewById(R.id.buttonFireNow);
            fireNow.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    ((Vibrator) context.getSystemService(context.VIBRATOR_SERVICE)).vibrate(500);
                    fireNow();
                    return false;
                }

            });
        }

        this.labelTimer = (TextView) findViewById(R.id.labelTimer);

        // The Handler is bound to the looper of the constructing thread, and the TimerTask runs on
        // the Timer's own thread, so label updates must pass through here.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                runTime();
            }
        };

        timer = new Timer();

        // With a delay of 0, the first tick comes immediately and shows the full starting value;
        // later ticks come every 1000 ms.
        timer.schedule(new TimerTask() {
                           @Override
                           public void run() {
                               handler.sendEmptyMessage(0);
                           }
                       }, 0, 1000);
    }

    /**
     * Left empty so the back key cannot dismiss the dialog and skip the countdown.
     */
    @Override
    public void onBackPressed() {
    }

    private void cancelAlarm() {
        timer.cancel();
        LogRepository.addLog("CLICK CANCEL ALARM: " + this.alarm + " | AlarmCode: " + this.cancelCode);
        // Setting the flag stops runTime from firing the alarm if a tick was already queued before
        // the timer was cancelled.
        cancel = true;
        // The dialog is dismissed only while its activity is neither finishing nor destroyed, so
        // its window is still attached.
        if (context != null && !((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
            dismiss();
        }
    }

    public void fireNow() {
        timer.cancel();
        cancel = true;
        if (context != null && !((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
            dismiss();
        }
        if (listener != null) {
            listener.onFinished(null);
        }
    }

    private void runTime() {
        labelTimer.setText(String.valueOf(initialTimer / 1000));

        // For a start of 3000, the ticks show 3, 2, 1 and 0; after 0 the value becomes -1000 and
        // the alarm fires about three seconds in. The check is for exactly -1000, which is reached
        // only when the start value is a whole multiple of 1000.
        initialTimer -= 1000;

        // Countdown elapsed without cancellation: fire the alarm
        if (((initialTimer == -1000) && (!cancel))) {
            timer.cancel();
            if (context != null && !((Activity)context).isFinishing() && !((Activity)context).isDestroyed()) {
                dismiss();
            }
            if (listener!= null) {
                listener.onFinished(null);
            }
        }
    }
}
