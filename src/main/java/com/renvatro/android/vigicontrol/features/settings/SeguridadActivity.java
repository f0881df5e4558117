/*
 * Lets the user create or delete an unlock pattern and pick two alert sounds, ringtoneManAlive and
 * ringtoneRonda, previewing each choice as it is made. onCreate reads the stored sound values,
 * builds the name list and then wires the views. Both spinners share one adapter over that list,
 * and its last entry opens the system audio picker. Pattern and picker results come back through
 * onActivityResult and update the fields. The sound choices are written back only in
 * onBackPressed, and one MediaPlayer field is shared by every playback path.
 */
package com.renvatro.android.vigicontrol.features.settings;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity;
import com.renvatro.android.vigicontrol.features.dialogs.PasswordDialog;
import com.renvatro.android.vigicontrol.features.dialogs.PasswordDialogListener;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;

import bratania.android.lockpattern.LockPatternActivity;

import java.util.ArrayList;

public class SeguridadActivity extends RenvaTroActivity {
	
	private Spinner spinnerHombreVivo;
	private Spinner spinnerRonda;
	/**
	 * Null when nothing is playing; every play path stops and releases any current player before
	 * creating a new one.
	 */
	private MediaPlayer player;
	Button buttonPattern;
	
	private Button btnPlayManAlive;
	private Button btnPlayRonda;

	private static final int REQ_CREATE_PATTERN = 1;
	private static final int REQ_ENTER_PATTERN = 2;
	private static final int REQ_CHOOSE_AUDIO_MANALIVE = 3;
	private static final int REQ_CHOOSE_AUDIO_RONDA = 4;

	/**
	 * Holds the chars of the last pattern returned by the pattern screen.
	 */
	char[] savedPattern;

	ArrayList<String> ringTonesNames = new ArrayList<>();
	private String ringtoneManAlive;
	private String ringtoneRonda;
	/**
	 * The first onItemSelected call after setup is swallowed so that restoring the saved position
	 * neither plays a sound nor opens the picker.
	 */
	private boolean spinnerManAliveFirstRun = true;
	private boolean spinnerMRondaFirstRun = true;
	/**
	 * True when the ringtoneManAlive value is a picked content URI rather than a bundled sound
	 * name; it is saved together with the ringtone on back press.
	 */
	private boolean isCustom = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.seguridad);
		setBackgroundImage();

		// Only overwritten when a value is stored; otherwise ringtoneManAlive stays null and its
		// spinner falls back to position 0.
		if (RenvaTroApplication.getAppContext().getManAliveRingtone() != null){
			ringtoneManAlive = RenvaTroApplication.getAppContext().getManAliveRingtone();
			isCustom = RenvaTroApplication.getAppContext().isManAliveRingtoneCustom();
		}
		
		ringtoneRonda = SharedPreferencesRepository.getRingtoneRonda();
		// Must run before findAndInitViews, because the adapter and both position lookups read
		// ringTonesNames.
		getRingTones();
		findAndInitViews();
	}

	@Override
	protected void findAndInitViews() {
		
		buttonPattern = (Button) findViewById(R.id.buttonPattern);
		
		btnPlayManAlive = (Button) findViewById(R.id.ibPlayManAlive);
		btnPlayManAlive.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playRingTone(ringtoneManAlive);
			}
		});
		
		btnPlayRonda = (Button) findViewById(R.id.ibPlayRonda);
		btnPlayRonda.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playRingTone(ringtoneRonda);
			}
		});

		// An empty stored pattern means none is set, so the button offers to create one; otherwise
		// it offers to delete.
		if (RenvaTroApplication.getAppContext().getManAliveUnlockPattern().length == 0){
			buttonPattern.setText(getText(R.string.create));
		}
		else{
			buttonPattern.setText(getText(R.string.delete));
		}
		buttonPattern.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Rechecked on each click because creating or clearing a pattern changes the
				// stored value after setup.
				if ((RenvaTroApplication.getAppContext().getManAliveUnlockPattern()).length == 0) {

					final Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN,
							null,
							SeguridadActivity.this,
							LockPatternActivity.class);
					startActivityForResult(intent, REQ_CREATE_PATTERN);
				} else {
					// Deleting needs the password dialog; the pattern is cleared only when it
					// reports auth as true.
					new PasswordDialog(SeguridadActivity.this, new PasswordDialogListener() {
						@Override
						public void onFinished(boolean auth) {
							if (auth) {
								cleanPattern();
							}
						}
					}).show();
					Log.d("Pattern", RenvaTroApplication.getAppContext().getManAliveUnlockPattern().toString());
				}
			}
		});
		
		// One adapter over the shared list backs both spinners, so their positions mean the same
		// entries.
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, ringTonesNames);
		dataAdapter.setDropDownViewResource(R.layout.spinner_item);
		
		spinnerHombreVivo = (Spinner) findViewById(R.id.spinnerHombreVivo);
		spinnerHombreVivo.setAdapter(dataAdapter);
		
		// The selection callback from this call arrives later, during layout, which is why the
		// first-run flag is needed even though the listener is set afterwards.
		spinnerHombreVivo.setSelection(getRingTonePositionManAlive());
		
		spinnerHombreVivo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View v, int pos, long id) {
				Log.i("SmartPanics","Seleccionado "+ringtoneManAlive);
				// Selecting the last entry opens the audio chooser; entries before the last
				// become the ringtone and play at once.
				if (!spinnerManAliveFirstRun && pos == ringTonesNames.size()-1) {
					openAudioChooser(REQ_CHOOSE_AUDIO_MANALIVE);

				}else if (!spinnerManAliveFirstRun && pos >= 0 && pos < ringTonesNames.size()-1){
					ringtoneManAlive = ringTonesNames.get(pos);
					isCustom = false;
					playRingTone(ringtoneManAlive);
				}else {
					spinnerManAliveFirstRun = false;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		spinnerRonda = (Spinner) findViewById(R.id.spinnerRonda);
		spinnerRonda.setAdapter(dataAdapter);
		spinnerRonda.setSelection(getRingTonePositionRonda());
		
		spinnerRonda.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		    @Override
		    public void onItemSelected(AdapterView<?> adapter, View v, int pos, long id) {
		    	Log.i("SmartPanics","Seleccionado "+ringtoneRonda);
		    	// Same rules as the other spinner, except no custom flag is kept; a picked sound
		    	// is recognised later only by its "content" prefix.
		    	if (!spinnerMRondaFirstRun && pos == ringTonesNames.size()-1) {

		             openAudioChooser(REQ_CHOOSE_AUDIO_RONDA);

		    	}
		    	else if (!spinnerMRondaFirstRun && pos >= 0 && pos < ringTonesNames.size()-1){
		          ringtoneRonda = ringTonesNames.get(pos);
		          playRingTone(ringtoneRonda);
		    	}else{
		    		spinnerMRondaFirstRun = false;
		    	}
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> arg0) {

		    }
		});

		// Recomputed after the spinners are set up: true if the application marks the sound as
		// custom or the value is a string beginning with "content".
		isCustom = RenvaTroApplication.getAppContext().isManAliveRingtoneCustom()
				|| (ringtoneManAlive != null && ringtoneManAlive.startsWith("content"));
	}

	/**
	 * The request code passed in selects which case of onActivityResult, and so which ringtone
	 * field, receives the picked audio.
	 */
	private void openAudioChooser(int requestCode) {
		Intent intent = new Intent();
		intent.setType("audio/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(Intent.createChooser(intent, getString(R.string.select)), requestCode);
	}

	/**
	 * Stores an empty string so that later length checks treat the pattern as absent, logs the
	 * user, and resets the button label to create.
	 */
	private void cleanPattern(){
		Context context = this;
		int duration = Toast.LENGTH_LONG;

		String usuario = getResources().getString(R.string.pattern_cleared);

		Toast toast = Toast.makeText(context, usuario, duration);
		toast.show();

		RenvaTroApplication.getAppContext().setManAliveUnlockPattern("");
		LogRepository.addLog("MAN_ALIVE Unlock pattern deleted for user: "+RenvaTroApplication.getAppContext().getUser_2().getUser());
		buttonPattern.setText(getText(R.string.create));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Reapplies the current language after returning from another activity.
		RenvaTroApplication.getAppContext().setLanguage(RenvaTroApplication.getAppContext().getLanguage());
		switch(requestCode){
			case REQ_CREATE_PATTERN:
				if (resultCode == RESULT_OK) {
					savedPattern = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);

					Context context = this;
					int duration = Toast.LENGTH_LONG;

					String usuario = getResources().getString(R.string.pattern_saved);

					Toast toast = Toast.makeText(context, usuario, duration);
					toast.show();

					Log.d("Pattern","Creado");
					LogRepository.addLog("MAN_ALIVE Unlock pattern configured for user: "+RenvaTroApplication.getAppContext().getUser_2().getUser());
					Log.d("Pattern",savedPattern.toString());
					buttonPattern.setText(getText(R.string.delete));
					// String.valueOf(char[]) builds a string from the pattern's characters, which
					// is what gets stored.
					String Spattern = String.valueOf(savedPattern);
					RenvaTroApplication.getAppContext().setManAliveUnlockPattern(Spattern);
					Log.d("Pattern",RenvaTroApplication.getAppContext().getManAliveUnlockPattern().toString());
				}
				break;

			case REQ_CHOOSE_AUDIO_MANALIVE:
				if (resultCode == RESULT_OK) {
					// data.getData() is the picked audio URI; playing it also records it as the
					// ringtone.
					playCustomRingTone(data.getData(), REQ_CHOOSE_AUDIO_MANALIVE);
				}
				break;

			case REQ_CHOOSE_AUDIO_RONDA:
				if (resultCode == RESULT_OK) {
					playCustomRingTone(data.getData(), REQ_CHOOSE_AUDIO_RONDA);
				}
				break;

			case REQ_ENTER_PATTERN:
				if (resultCode == RESULT_OK) {
					// An OK result clears the pattern, just as the password path does.
					cleanPattern();
				}
				data.getIntExtra(LockPatternActivity.EXTRA_RETRY_COUNT, 0);

				break;
		}
	}

	/**
	 * Shared by every player this screen creates.
	 */
	MediaPlayer.OnCompletionListener mediaPlayCompletion = new MediaPlayer.OnCompletionListener() {

		public void onCompletion(MediaPlayer mp) {
			// Releasing and dropping the finished player means the next play has nothing to stop.
			mp.release();
			player=null;
			System.gc();
		}
	};
	
   	/**
   	 * Values beginning with "content" are played as URIs; any other value is looked up as a raw
   	 * resource by its lowercased name, for example "Good_News" becomes raw "good_news". Any
   	 * exception during setup or playback is swallowed, so nothing plays and no message appears.
   	 */
   	private void playRingTone(String ringtoneName) {

		if (player!=null) {
			player.stop();
			player.release();
			player = null;
		}
   		
   		try {
   			if (ringtoneName.startsWith("content")){
				player = MediaPlayer.create(this, Uri.parse(ringtoneName));
			}else {
				player = MediaPlayer.create(this,
						getResources().getIdentifier(ringtoneName.toLowerCase() , "raw", this.getPackageName())
				);
			}

   		    player.setOnCompletionListener(mediaPlayCompletion);
   		    
	    	player.setLooping(false);
	    	player.setVolume(10, 10);
	    	player.start();
			
		} catch (Exception e) {
		}
	}

	/**
	 * Plays the picked URI and then stores it in the field chosen by currentType; if creating or
	 * starting the player throws, a Toast is shown and the field keeps its old value.
	 */
	private void playCustomRingTone(Uri audioPath, int currentType){
		if (player!=null) {
			player.stop();
			player.release();
			player = null;
		}
		try {
			player = MediaPlayer.create(SeguridadActivity.this, audioPath);
			player.setOnCompletionListener(mediaPlayCompletion);
			player.setLooping(false);
			player.setVolume(10, 10);
			player.start();

			// The field is set only after start succeeds, so a URI that cannot be played is never
			// saved.
			switch (currentType){
				case REQ_CHOOSE_AUDIO_MANALIVE:
					ringtoneManAlive = audioPath.toString();
					isCustom = true;
					break;
				case REQ_CHOOSE_AUDIO_RONDA:
					ringtoneRonda = audioPath.toString();
					break;
			}

			audioPath.getLastPathSegment();

		} catch (Exception e) {
			Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
		}
	}
   	
	/**
	 * Parses ringtoneManAlive straight into a URI, unlike playRingTone, which also accepts bundled
	 * sound names.
	 */
	public void probarAudio(View v) {
		if (player!=null) {
			player.stop();
			player.release();
			player = null;
		}
        try {
			player = MediaPlayer.create(SeguridadActivity.this, Uri.parse(ringtoneManAlive));
			player.setOnCompletionListener(mediaPlayCompletion);
			player.setLooping(false);
			player.setVolume(10, 10);
			player.start();
		} catch (Exception e) {
			Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
		}
   	}
   	
	/**
	 * The order fixes the spinner positions: the 16 bundled names sit at indices 0 to 15, and the
	 * localised custom label must stay last, at index 16, because the listeners and both position
	 * lookups treat size minus one as the picker entry.
	 */
	private void getRingTones() {
		ringTonesNames.add("Bubbles");
		ringTonesNames.add("Charming_bell");
		ringTonesNames.add("Chirps");
		ringTonesNames.add("Dew_drops");
		ringTonesNames.add("Flowers");
		ringTonesNames.add("Good_News");
		ringTonesNames.add("Harmonics");
		ringTonesNames.add("Knock");
		ringTonesNames.add("On_time");
		ringTonesNames.add("Opener");
		ringTonesNames.add("Postman");
		ringTonesNames.add("Pure_Bell");
		ringTonesNames.add("Temple_bell");
		ringTonesNames.add("Tickety_tock");
		ringTonesNames.add("Whistle");
		ringTonesNames.add("Trumpet");
		ringTonesNames.add(getString(R.string.custom));
	}
	
	/**
	 * A custom value returns the last index, 16, and sets isCustom as a side effect. A known name
	 * returns its index, for example "Knock" gives 7. A null, empty or unknown value returns 0.
	 */
	private int getRingTonePositionManAlive(){
		if (ringtoneManAlive!=null && !ringtoneManAlive.equals("")) {
			if (RenvaTroApplication.getAppContext().isManAliveRingtoneCustom() || ringtoneManAlive.startsWith("content")) {
				isCustom = true;
				return ringTonesNames.size() - 1;
			}

			int index = ringTonesNames.indexOf(ringtoneManAlive);
			if (index > -1)
				return index;
		}
		return 0;
	}
	
	private int getRingTonePositionRonda(){
		if (ringtoneRonda!=null && !ringtoneRonda.equals("")) {

			// A picked sound is stored as a URI string, so the "content" prefix alone maps it to
			// the custom entry.
			if (ringtoneRonda.startsWith("content")) {
				return ringTonesNames.size() - 1;
			}

			int index = ringTonesNames.indexOf(ringtoneRonda);
			if (index > -1)
				return index;
		}
		return 0;
	}

	@Override
	public void onBackPressed() {
		// Both choices are saved only here, so leaving the screen another way keeps the previously
		// stored sounds.
		RenvaTroApplication.getAppContext().setManAliveRingtone(ringtoneManAlive, isCustom);
		SharedPreferencesRepository.setRingtoneRonda(ringtoneRonda);

		super.onBackPressed();
	}

}
