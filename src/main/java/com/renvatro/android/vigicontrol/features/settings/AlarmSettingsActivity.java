/*
 * Edits the alarm settings. The SMS toggle is saved to preferences on every change, while the
 * timer and the background flag are written back only when the user presses back. The application
 * keeps the timer in milliseconds, but the seek bar shows and edits it in whole seconds, and the
 * label follows the bar as it moves.
 */
package com.renvatro.android.vigicontrol.features.settings;

import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;

import java.util.ArrayList;

public class AlarmSettingsActivity extends RenvaTroActivity {

	public final static String TAG = "@-AlarmSettingsActivity";
	ArrayList<String> ringTonesNames = new ArrayList<String>();
	private SeekBar seekBarTimer;
	private TextView labelTime;
	private AppCompatCheckBox mAppCompatCheckBox;
	private CheckBox checkBackground;
	private CheckBox checkManAlive;

	private boolean spinnerFirstRun = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_settings);
		setBackgroundImage();
		findAndInitViews();
	}

	@Override
	protected void findAndInitViews() {
		labelTime = (TextView) findViewById(R.id.labelTime);
		seekBarTimer = (SeekBar) findViewById(R.id.seekBarTimer);
		mAppCompatCheckBox = (AppCompatCheckBox) findViewById(R.id.act_alarmset_checkbox_sms);
		checkBackground = (CheckBox) findViewById(R.id.checkBackground);

		mAppCompatCheckBox.setChecked(SharedPreferencesRepository.getSmsEnabled());
		// Integer division to seconds: a stored 30000 ms gives progress 30 and label 30, and 1500
		// ms truncates to 1.
		seekBarTimer.setProgress(RenvaTroApplication.getAppContext().getTimer() / 1000);
		labelTime.setText(String.valueOf(RenvaTroApplication.getAppContext().getTimer() / 1000));

		seekBarTimer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only the label changes while dragging; nothing is stored here.
				labelTime.setText(String.valueOf(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		mAppCompatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				// Saved immediately, unlike the timer and background values.
				SharedPreferencesRepository.setSmsEnabled(b);
			}
		});

		// The application stores the background setting as an int, where 1 means checked and any
		// other value means unchecked.
		if (RenvaTroApplication.getAppContext().getBackground() == 1) {
			checkBackground.setChecked(true);
		} else {
			checkBackground.setChecked(false);
		}
	}

	@Override
	public void onBackPressed() {
		// Timer and background are saved only here. The checkbox is converted back to 1 or 0 and
		// the seconds back to milliseconds, so progress 30 is stored as 30000.
		int bckgChecked = 0;

		if (checkBackground.isChecked())
			bckgChecked = 1;

		RenvaTroApplication.getAppContext().setAlarmConfiguration("", seekBarTimer.getProgress() * 1000, bckgChecked, 1);
		super.onBackPressed();
	}
}
