/*
 * A plain Activity whose only action, the OK button, finishes it.
 */
package com.renvatro.android.vigicontrol.features.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.utils.Utils;

/**
 * Tells the guard that a checkpoint arrival was registered by a nearby beacon.
 */
public class ArrivalAlertDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.arrival_alert_dialog);
        findViewById(R.id.arrival_alert_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // It extends Activity rather than RenvaTroActivity, so it applies the app's language code
        // itself before any resources load. The layout's strings then come out in that language.
        super.attachBaseContext(Utils.wrapContext(newBase, RenvaTroApplication.getAppContext().getLanguage().getCode()));
    }
}
