/*
 * Lets the user choose the app language from four radio buttons; each writes a Language to the
 * application object as soon as it becomes checked. In normal use onResume checks the button
 * matching the stored language. When launched with the config extra, the screen is a setup step:
 * it shows a Next button, preselects a language from the device locale, records that the step is
 * done and continues to ServerActivity.
 */
package com.renvatro.android.vigicontrol.features.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity;
import com.renvatro.android.vigicontrol.model.Language;
import com.renvatro.android.vigicontrol.utils.AppParams;
import com.renvatro.android.vigicontrol.utils.ImageDownloadAsyncTaskListener;

import java.util.Locale;

public class IdiomaActivity extends RenvaTroActivity implements ImageDownloadAsyncTaskListener {
	private static final String TAG = "@-IdiomaActivity";
	private boolean restartApp = false;
	private RadioGroup rg1;
	private RadioButton checkSpanish, checkEnglish, checkItalian, checkPortuguese;
	private String selectedLang;
	private Button buttonNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "On create " + restartApp);
		setContentView(R.layout.idioma);
		findAndInitViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setBackgroundImage();
		// In config mode the checked button comes from the device locale set in findAndInitViews,
		// so the stored language is not applied over it.
		if (!getIntent().getBooleanExtra("config", false)) {
			setLanguageChecked();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void findAndInitViews() {
		try {
			String versionName = this.getPackageManager()
					.getPackageInfo(this.getPackageName(), 0).versionName;

			TextView textVersion = (TextView) this.findViewById(R.id.textVersionNumber);
			textVersion.setText(versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		rg1 = (RadioGroup) findViewById(R.id.radioGroup1);
		checkSpanish = (RadioButton) findViewById(R.id.checkSpanish);
		checkSpanish.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each listener acts only when its button becomes checked, so an uncheck event
				// writes nothing.
				if (isChecked) {
					showLoading();
					selectedLang = "es";
					RenvaTroApplication.getAppContext().setLanguage(new Language("Spanish", "es"));
					hideLoading();
				}
			}
		});

		checkEnglish = (RadioButton) findViewById(R.id.checkInglish);
		checkEnglish.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					showLoading();
					// English is stored with the code en-us, while the other buttons use
					// two-letter codes.
					RenvaTroApplication.getAppContext().setLanguage(new Language("English", "en-us"));
					hideLoading();
				}
			}
		});

		checkPortuguese = (RadioButton) findViewById(R.id.checkPortuguese);
		checkPortuguese.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					showLoading();
					RenvaTroApplication.getAppContext().setLanguage(new Language("Portuguese", "pt"));
					hideLoading();
				}
			}
		});

		checkItalian = (RadioButton) findViewById(R.id.checkItalian);
		checkItalian.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					showLoading();
					RenvaTroApplication.getAppContext().setLanguage(new Language("Italian", "it"));
					hideLoading();
				}
			}
		});

		if (getIntent().getBooleanExtra("config", false)) {
			RelativeLayout layoutIdiomaConfig = (RelativeLayout) findViewById(R.id.layoutIdiomaConfig);
			layoutIdiomaConfig.setVisibility(View.VISIBLE);

			buttonNext = (Button) findViewById(R.id.buttonNext);
			buttonNext.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Re-saves whatever language the application already holds, set either by the
					// locale preselection or by the user's last tap.
					RenvaTroApplication.getAppContext().setLanguage(RenvaTroApplication.getAppContext().getLanguage());

					// Guarda estado
					SharedPreferences.Editor editor = getSharedPreferences(AppParams.FIRST_CONFIG_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
					// Written with commit, so the flag is stored before ServerActivity starts.
					editor.putBoolean(AppParams.FIRST_CONFIG_LANGUAGE, true);
					editor.commit();

					Intent intent = new Intent(IdiomaActivity.this, ServerActivity.class);
					intent.putExtra("config", true);
					// ServerActivity receives the same config extra to continue the setup, and
					// this screen finishes.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			});

			// Only the first two characters of the device language are compared: es, it and pt
			// pick their buttons, and any other language falls to English.
			String defaultLanguage = Locale.getDefault().getLanguage().substring(0, 2);

			// Locale activo

			if (defaultLanguage.equals("es")) {
				// Spanish is set explicitly as well as through its listener. The other branches
				// rely on the listener alone, which fires only if the button was not already
				// checked.
				RenvaTroApplication.getAppContext().setLanguage(new Language("Spanish", "es"));
				checkSpanish.setChecked(true);
			} else if (defaultLanguage.equals("it")) {
				checkItalian.setChecked(true);
			} else if (defaultLanguage.equals("pt")) {
				checkPortuguese.setChecked(true);
			} else {
				// Ingles por default
				checkEnglish.setChecked(true);
			}
		}

	}

	private void reloadView() {
		this.recreate();
	}

	public void setLanguageChecked() {
		// Matches on the Language name, not its code. Any name other than Spanish, English or
		// Italian checks Portuguese.
		String lang = RenvaTroApplication.getAppContext().getLanguage().getLanguage();
		Log.d(TAG, RenvaTroApplication.getAppContext().getLanguage().getCode());
		if (lang.equals("Spanish")) {
			checkSpanish.setChecked(true);
		} else if (lang.equals("English")) {
			checkEnglish.setChecked(true);
		} else if (lang.equals("Italian")) {
			checkItalian.setChecked(true);
		} else {
			checkPortuguese.setChecked(true);
		}
	}

	@Override
	public void onImageDownloadAsyncTaskFinished() {
	}
}
