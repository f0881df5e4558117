/*
 * Presents a settings menu whose rows each open another screen: language, alarms, round creation
 * and viewing, checkpoints, security, test, log and server connection. onCreate only re-applies
 * the stored language and inflates the layout, while onResume runs findAndInitViews to fill in the
 * version label and row texts, attach the click listeners and hide rows by user type. The language
 * screen is the only one started for a result. When it returns, onActivityResult recreates the
 * activity, so onCreate and onResume run again from the start.
 */
package com.renvatro.android.vigicontrol.features.settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity;
import com.renvatro.android.vigicontrol.features.log.LogActivity;
import com.renvatro.android.vigicontrol.features.roundmap.RoundMapActivity;
import com.renvatro.android.vigicontrol.features.settings.checkpoint.CheckPointActivity;
import com.renvatro.android.vigicontrol.features.settings.round.CreateRoundActivity;
import com.renvatro.android.vigicontrol.features.settings.round.ViewRoundsActivity;
import com.renvatro.android.vigicontrol.utils.Constants;

import java.util.Locale;

public class SettingsActivity extends RenvaTroActivity {

    /**
     * Request code that marks the return from the language screen so onActivityResult can tell it
     * apart from any other result.
     */
    private final static int SETTINGS_ACTIVITY_REQ = 1002;
    private TextView textViewLanguage;
    private TextView textViewConnection;
    private TextView textViewAlarms;
    private TextView textViewCreateRoute;
    private TextView textViewRoutes;
    private TextView textViewSecurity;
    private TextView textViewTest;
    private TextView textViewLog;
    private TextView textViewTracking;
    private RelativeLayout viewCreateRound;
    private RelativeLayout viewViewRounds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so whatever this call changes is already in place when the
        // layout is inflated.
        RenvaTroApplication.getAppContext().setLanguage(RenvaTroApplication.getAppContext().getLanguage());
        setContentView(R.layout.activity_settings);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called from onResume, so it runs on every return to this screen. Texts, listeners and the
     * user-type check are applied again each time, and replacing a listener just overwrites the
     * earlier one.
     */
    @Override
    protected void findAndInitViews() {
        try {
            // Looks up this app's own package. If that lookup throws, the exception is only
            // printed and the version label keeps the text from the layout.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.textVersionNumber)).setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        textViewLanguage = (TextView) findViewById(R.id.textViewLanguage);
        textViewConnection = (TextView) findViewById(R.id.textViewConnection);
        textViewAlarms = (TextView) findViewById(R.id.textViewAlarms);
        textViewCreateRoute = (TextView) findViewById(R.id.textViewCreateRoute);
        textViewRoutes = (TextView) findViewById(R.id.textViewRoutes);
        textViewSecurity = (TextView) findViewById(R.id.textViewSecurity);
        textViewTest = (TextView) findViewById(R.id.textViewTest);
        textViewLog = (TextView) findViewById(R.id.textViewLog);
        textViewTracking = (TextView) findViewById(R.id.textViewTracking);

        // Labels are assigned from string resources on each pass rather than left to the layout.
        textViewLanguage.setText(R.string.idioma);
        textViewConnection.setText(R.string.conexion);
        textViewAlarms.setText(R.string.configuracion);
        textViewCreateRoute.setText(R.string.create_round);
        textViewRoutes.setText(R.string.view_rounds);
        textViewSecurity.setText(R.string.security);
        textViewTest.setText(R.string.test);
        textViewLog.setText(R.string.log);
        textViewTracking.setText(R.string.tracking_setting);

        RelativeLayout vLenguaje = (RelativeLayout) findViewById(R.id.viewLenguaje);
        vLenguaje.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Started for a result only so that onActivityResult receives the
                // SETTINGS_ACTIVITY_REQ code when this screen closes.
                startActivityForResult(new Intent(SettingsActivity.this, IdiomaActivity.class), SETTINGS_ACTIVITY_REQ); // Al volver se recrea la actividad
            }
        });

        RelativeLayout vAlarmas  = (RelativeLayout) findViewById(R.id.viewAlarms);
        vAlarmas.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, AlarmSettingsActivity.class));
            }
        });

        viewCreateRound = (RelativeLayout) findViewById(R.id.viewCreateRound);
        viewCreateRound.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, CreateRoundActivity.class));
            }
        });

        viewViewRounds = (RelativeLayout) findViewById(R.id.viewViewRounds);
        viewViewRounds.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The literal string is passed to isValidVersion. When that returns true the map
                // screen opens, and otherwise the rounds list opens.
                if (RenvaTroApplication.getAppContext().isValidVersion("16.7.2.440")) {
                    Intent intent = new Intent(SettingsActivity.this, RoundMapActivity.class);
                    // The extra is the String "true", not a boolean, so the receiver has to read
                    // it as a String.
                    intent.putExtra("FROM_SETTINGS", "true");
                    startActivity(intent);
                }
                else
                    startActivity(new Intent(SettingsActivity.this, ViewRoundsActivity.class));
            }
        });

        ((TextView) findViewById(R.id.textWriteTag)).setText(getText(R.string.checkpoint).toString().toUpperCase(Locale.US));
        final RelativeLayout viewWriteTag = (RelativeLayout) findViewById(R.id.viewWriteTag);
        viewWriteTag.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                startActivity(new Intent(SettingsActivity.this, CheckPointActivity.class));
            }
        });

        RelativeLayout vSeguridad = (RelativeLayout) findViewById(R.id.viewSeguridad);
        vSeguridad.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, SeguridadActivity.class));
            }
        });

        RelativeLayout vTest = (RelativeLayout) findViewById(R.id.viewTest);
        vTest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, TestActivity.class));
            }
        });

        RelativeLayout vLog = (RelativeLayout) findViewById(R.id.viewLog);
        vLog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                startActivity(new Intent(SettingsActivity.this, LogActivity.class));
            }
        });

        final RelativeLayout vConexion = (RelativeLayout) findViewById(R.id.viewConexion);
        vConexion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, ServerActivity.class));
            }
        });

        ((TextView) findViewById(R.id.guardUsername)).setText(R.string.configuracion);

        ((Button) findViewById(R.id.viewGuard)).setVisibility(View.GONE);
        ((RelativeLayout) findViewById(R.id.viewSeguimiento)).setVisibility(View.GONE);

        // Hides the create-round, checkpoint and connection rows when no user is stored or the
        // user's type differs from USER_TYPE_SUPERIOR. For example, a null user or any other type
        // leaves only the remaining rows visible. The null test comes first, so getType is never
        // called on a missing user.
        if (RenvaTroApplication.getAppContext().getUser_2() == null
                || RenvaTroApplication.getAppContext().getUser_2().getType() != Constants.USER_TYPE_SUPERIOR) {
            viewCreateRound.setVisibility(View.GONE);
            viewWriteTag.setVisibility(View.GONE);
            vConexion.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the log screen the same way as the log row does, and the object argument is ignored.
     */
    public void onShowLog(Object object) {
        startActivity(new Intent(this, LogActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The views are set up here rather than in onCreate, so a change to the stored user or
        // language made on another screen shows up when the user comes back.
        findAndInitViews();
        setBackgroundImage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is checked, not resultCode. Leaving the language screen by any
        // path, including back, therefore recreates this activity.
        if (requestCode == SETTINGS_ACTIVITY_REQ) {
            Log.d("@-HomeActivity", "Recrear Actividad");
            // Recreating runs onCreate again, which re-applies the language before the layout is
            // inflated anew.
            recreate();
        }
    }
}
