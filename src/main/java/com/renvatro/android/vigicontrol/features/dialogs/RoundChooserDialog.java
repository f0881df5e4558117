/*
 * Offers round actions, each started by a long press that first vibrates for 500 ms. Arrival and
 * departure go through fireNow, which logs the matching alarm code and calls the listener. The QR
 * and NFC arrival buttons log and call their own listener methods, and the buttonCancel view only
 * closes the dialog. Every closing path dismisses only while the host activity is alive, and the
 * back key is ignored, so the dialog stays open until a button is used.
 */
package com.renvatro.android.vigicontrol.features.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.utils.Constants;

public class RoundChooserDialog extends Dialog {
    /**
     * Receives the chosen action; it is called without a null check, so it must be set.
     */
    RoundChooserDialogListener listener;
    /**
     * Must be an Activity, because every dismiss check casts it.
     */
    Context context;

    public RoundChooserDialog(Context activity, RoundChooserDialogListener listener) {
        super(activity, R.style.CustomDialogTheme);
        setContentView(R.layout.round_chooser);

        this.context = activity;
        this.listener = listener;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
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
        // A long press on the view with id buttonCancel closes the dialog without calling the
        // listener.
        Button buttonOk = (Button) findViewById(R.id.buttonCancel);
        buttonOk.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
                if (context != null && !(((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) {
                    dismiss();
                }
                return false;
            }
        });

        View button = findViewById(R.id.buttonArrival);
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
                fireNow(Constants.ROUND_ARRIVAL);
                return false;
            }
        });

        RelativeLayout buttonQ = (RelativeLayout) findViewById(R.id.buttonArrivalQR);
        buttonQ.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
                // QR arrival logs the arrival alarm code with a _QR suffix and leaves the next
                // step to the listener.
                LogRepository.addLog(Constants.ROUND_ARRIVAL + "_QR| CLICK ALARM: " + RenvaTroApplication.getAppContext().getArrivalAlarmCode());
                listener.onSelectedQR();

                if (context != null && !(((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) {
                    dismiss();
                }
                return false;
            }
        });


        RelativeLayout buttonNFC = (RelativeLayout) findViewById(R.id.buttonArrivalNFC);
        buttonNFC.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
                // Same as the QR path, but with an _NFC suffix and onSelectedNFC.
                LogRepository.addLog(Constants.ROUND_ARRIVAL + "_NFC| CLICK ALARM: " + RenvaTroApplication.getAppContext().getArrivalAlarmCode());
                listener.onSelectedNFC();
                if (context != null && !(((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) {
                    dismiss();
                }
                return false;
            }
        });

        RelativeLayout button3 = (RelativeLayout) findViewById(R.id.buttonDeparture);
        button3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
                fireNow(Constants.ROUND_DEPARTURE);
                return false;
            }
        });
    }

    /**
     * Any type other than Constants.ROUND_ARRIVAL is handled as a departure: it logs the departure
     * alarm code and calls onSelectedDeparture. For example, fireNow(Constants.ROUND_DEPARTURE)
     * logs the type followed by "| CLICK ALARM: " and the departure code.
     */
    public void fireNow(String type) {

        LogRepository.addLog(type + "| CLICK ALARM: " + (type.equals(Constants.ROUND_ARRIVAL) ? RenvaTroApplication.getAppContext().getArrivalAlarmCode():RenvaTroApplication.getAppContext().getDepartureAlarmCode()));
        if (type.equals(Constants.ROUND_ARRIVAL)) {
            listener.onSelectedArrival();
        } else {
            listener.onSelectedDeparture();
        }

        // The listener runs before this check, so it is told even when the activity is already
        // finishing and the dialog is not dismissed.
        if (context != null && !(((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) {
            dismiss();
        }
    }

    /**
     * Not calling super is what keeps the back key from closing the dialog.
     */
    @Override
    public void onBackPressed() {
        // Back button is ignored
    }
}
