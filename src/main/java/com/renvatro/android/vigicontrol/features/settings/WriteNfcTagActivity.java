/*
 * Lets the user write an NFC tag either for a new checkpoint, whose reference is the current time
 * in milliseconds, or for an existing checkpoint picked from a list fetched from the server. A
 * timer asks the location manager for a fix every ten seconds while "new" is selected, and good
 * enough fixes trigger a reverse-geocoded address. A long press on the write button checks the
 * inputs and launches WriteNfcDialog, asking for confirmation first if the tag is to be locked.
 * When that dialog reports success for a new checkpoint, the activity sends a create request, and
 * if the request fails it queues the position as a pending round.
 */
package com.renvatro.android.vigicontrol.features.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity;
import com.renvatro.android.vigicontrol.features.dialogs.WriteNfcDialog;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.helper.locationold.CustomLocationManager;
import com.renvatro.android.vigicontrol.helper.locationold.LocationManagerDelegate;
import com.renvatro.android.vigicontrol.model.CheckpointLegacy;
import com.renvatro.android.vigicontrol.model.Round;
import com.renvatro.android.vigicontrol.model.RoundPosition;
import com.renvatro.android.vigicontrol.networking.http.HttpGetRequest;
import com.renvatro.android.vigicontrol.networking.http.HttpRequestListener;
import com.renvatro.android.vigicontrol.utils.AppParams;
import com.renvatro.android.vigicontrol.utils.ReverseGeocoder;
import com.renvatro.android.vigicontrol.utils.ReverseGeocoderListener;
import com.renvatro.android.vigicontrol.utils.ToolBox;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class WriteNfcTagActivity extends RenvaTroActivity implements LocationManagerDelegate, ReverseGeocoderListener {

	private RelativeLayout layoutNew, layoutExisting;
	private RadioButton checkNew, checkExisting;
	private Spinner cp_spinner;
	/**
	 * Filled only by loadData, in the same order as the spinner entries, so a spinner position
	 * indexes straight into it.
	 */
	ArrayList<CheckpointLegacy> checkpointsList = new ArrayList<CheckpointLegacy>();
	private Button buttonWriteTag;
	/**
	 * Both start at 0 in onCreate, so a tag written before the first fix carries zero coordinates.
	 */
	private Double latitude, longitude;

	private EditText inputName;
	private TextView textViewAddress;

	private CheckBox checkLockTag;
	private static final int NFC_REQUEST = 1001;

	private Timer timer;
	private Handler handler;

	ReverseGeocoder directionsTask;

	/**
	 * Last reported accuracy rounded to an int, shown in the address line and sent with the
	 * position.
	 */
	private int accuracy = 0;

	/**
	 * Gate for reverse geocoding: it is cleared when a lookup starts and set again when it
	 * returns, so only one lookup runs at a time.
	 */
	protected boolean addressNeedMorePrecision = true;

	protected String address = "N/A";

	TextView noCPs;

	/**
	 * Payload written to the tag; it is set on each long press and read later in onActivityResult.
	 */
	String reference;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.write_nfc_tag);

		latitude = Double.valueOf(0);
		longitude = Double.valueOf(0);

		findAndInitViews();

		setBackgroundImage();
		// The handler is created on the UI thread, so the location request made from the timer's
		// background thread runs there.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				CustomLocationManager.startRetrievingCurrentLocationWithDelegate(WriteNfcTagActivity.this, null);
			}
		};
		// Location polling starts at once because the "new" layout is assumed to be the one shown
		// first.
		startTimer();
	}

	void startTimer() {
		timer = new Timer();
		// Fires immediately and then every 10000 ms; each tick only posts a message to the
		// handler.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(0);
			}
		}, 0, 10000);
	}

	/**
	 * The Timer cannot be restarted after cancel, which is why startTimer always builds a new one.
	 */
	void cancelTimer() {
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	protected void findAndInitViews() {
		layoutNew = (RelativeLayout) findViewById(R.id.layoutNew);
		layoutExisting = (RelativeLayout) findViewById(R.id.layoutExisting);

		TextView labelReadTag = (TextView) findViewById(R.id.textView5);
		// The label is uppercased with Locale.US so the result does not depend on the device's
		// locale rules.
		String text = getText(R.string.escribir_tag).toString().toUpperCase(Locale.US);
		labelReadTag.setText(text);
		labelReadTag = (TextView) findViewById(R.id.labelSelectCP);
		labelReadTag.setText(getText(R.string.select_checkpoint).toString().replace(':', ' '));

		inputName = (EditText) findViewById(R.id.inputName);
		textViewAddress = (TextView) findViewById(R.id.textViewAddress);
		String textAddress = getText(R.string.position) + ": " + address;
		textViewAddress.setText(textAddress);

		buttonWriteTag = (Button) findViewById(R.id.btnNfc);
		// Writing needs a long press, not a tap; returning false leaves the event unconsumed.
		buttonWriteTag.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vib.vibrate(500);

				String name = inputName.getText().toString();
				// A new checkpoint's reference is the current epoch time in milliseconds, e.g.
				// 1700000000000 becomes "1700000000000".
				reference = String.valueOf(new Date().getTime());
				if (checkExisting.isChecked()) {
					// The spinner reports -1 when nothing is selected, for example when loadData
					// found no checkpoints.
					if (cp_spinner.getSelectedItemPosition() == -1) {
						Toast.makeText(WriteNfcTagActivity.this,
								WriteNfcTagActivity.this.getText(R.string.manual_incomplete), Toast.LENGTH_LONG)
								.show();
						return false;
					}
					// Existing mode overwrites the timestamp with the selected checkpoint's id, so
					// the name check below applies only in new mode.
					reference = checkpointsList.get(cp_spinner.getSelectedItemPosition()).getId();
				}
				if (name.trim().equals("") && checkNew.isChecked()) {
					Toast.makeText(WriteNfcTagActivity.this,
							WriteNfcTagActivity.this.getText(R.string.error_input_name), Toast.LENGTH_LONG).show();
					return false;
				}

				// checkLockTag is read only when the press happens, after findAndInitViews has
				// assigned it.
				if (checkLockTag.isChecked()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(WriteNfcTagActivity.this);
					builder.setMessage(R.string.bloquear_escritura_alerta);
					builder.setCancelable(false).setNegativeButton(
							WriteNfcTagActivity.this.getResources().getString(R.string.no),
							new DialogInterface.OnClickListener() {
								// Choosing "no" only closes the dialog; nothing is written.
								public void onClick(DialogInterface dialog, int id) {				
								}
							});
					builder.setCancelable(false).setPositiveButton(
							WriteNfcTagActivity.this.getResources().getString(R.string.si),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Intent intent = new Intent(WriteNfcTagActivity.this, WriteNfcDialog.class);
									intent.putExtra("data", reference);
									// The lock flag is passed on so WriteNfcDialog decides whether
									// to make the tag read-only.
									intent.putExtra("lock", checkLockTag.isChecked());
					                WriteNfcTagActivity.this.startActivityForResult(intent, NFC_REQUEST);
								}
							});
					AlertDialog alert = builder.create();
					alert.show();					
				}else{
					Intent intent = new Intent(WriteNfcTagActivity.this, WriteNfcDialog.class);
					intent.putExtra("data", reference);
					intent.putExtra("lock", checkLockTag.isChecked());
	                WriteNfcTagActivity.this.startActivityForResult(intent, NFC_REQUEST);
				}				
				return false;
			}
		});

		checkLockTag = (CheckBox) findViewById(R.id.checkLockTag);
		noCPs = (TextView) findViewById(R.id.labelNoCheckpoint);
		cp_spinner = (Spinner) findViewById(R.id.spnTypes);
		checkNew = (RadioButton) findViewById(R.id.checkNew);
		checkNew.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Switching back to "new" restarts location polling, since only a new
					// checkpoint needs coordinates.
					startTimer();
					layoutNew.setVisibility(View.VISIBLE);
					layoutExisting.setVisibility(View.GONE);
				}
			}
		});
		checkExisting = (RadioButton) findViewById(R.id.checkExisting);
		checkExisting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Existing checkpoints already have positions, so polling stops while this
					// mode is shown.
					cancelTimer();
					layoutNew.setVisibility(View.GONE);
					layoutExisting.setVisibility(View.VISIBLE);

					// The list is fetched only once per activity instance; later switches reuse
					// what loadData filled in.
					if (checkpointsList == null || checkpointsList.size() == 0) {
						showLoading();
						noCPs.setVisibility(View.GONE);
						String port = String.valueOf(RenvaTroApplication.getAppContext().getPort());
						// The filter is a JSON array, URL-encoded, that restricts results to the
						// current account id and to chp_nTipo 3.
						String url = "http://" + RenvaTroApplication.getAppContext().getIp() + ":" + port + AppParams.REST_CHECKPOINTS + Uri.encode("[{\"property\":\"cue_iid\",\"value\":" + RenvaTroApplication.getAppContext().getAccountId() + "},{\"property\":\"chp_nTipo\",\"value\":3}]");
						new HttpGetRequest(url, new HttpRequestListener() {

							@Override
							public void onRequestFinished(boolean success, String response) {
								hideLoading();
								// The same preferences file both stores the latest good response
								// and serves as the fallback when the request fails.
								SharedPreferences prefs = RenvaTroApplication.getAppContext().getSharedPreferences(AppParams.CHECKPOINTS_PREFERENCES_NAME, 0);
								if (success) {
									SharedPreferences.Editor editor = prefs.edit();
									editor.putString("CP_NFC", response);
									editor.commit();
									loadData(response);
								} else {
									// Fall back to the last cached checkpoint list
									loadData(prefs.getString("CP_NFC", ""));
								}
							}

							@Override
							public void onProgressUpdated(int progress) {
							}
						}).execute();
					}
				}
			}
		});
	}
	
	/**
	 * Expects a JSON object whose "rows" array holds objects with chp_cReference, zon_cdescripcion
	 * and chp_cZona; each value is trimmed before the checkpoint is built.
	 */
	private void loadData(String response) {
		try {
			// The list is replaced before parsing, so the previous entries are dropped even if
			// parsing then fails.
			checkpointsList = new ArrayList<CheckpointLegacy>();
			List<String> names = new ArrayList<String>();
			JSONArray jArr = new JSONObject(response).getJSONArray("rows");
			for (int i = 0; i < jArr.length(); i++) {
				CheckpointLegacy cp = new CheckpointLegacy(
						jArr.getJSONObject(i).getString("chp_cReference").trim(),
						jArr.getJSONObject(i).getString("zon_cdescripcion").trim(),
						jArr.getJSONObject(i).getString("chp_cZona").trim());
				names.add(cp.getDescription());
				checkpointsList.add(cp);
			}
			// With no rows the spinner is made unclickable and the "no checkpoints" label, hidden
			// before the request, is shown again.
			if (checkpointsList.size() > 0) {
				cp_spinner.setClickable(true);
			} else {
				cp_spinner.setClickable(false);
				noCPs.setVisibility(View.VISIBLE);
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(WriteNfcTagActivity.this, R.layout.checkpoint_item, names);
			cp_spinner.setAdapter(adapter);
			cp_spinner.setSelection(0);

		} catch (Exception e1) {
			Toast.makeText(WriteNfcTagActivity.this, R.string.error_loading_checkpoints, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.listRound) {
			menu.add(0, 0, 0, R.string.delete);
		}
	}

	@Override
	public void locationManagerFinshedWithCoords(CustomLocationManager manager, Double lon, Double lat, float accuracy,
			String codeProvider) {
		latitude = lat;
		longitude = lon;

		// The float accuracy is rounded for display, e.g. 37.6 becomes 38.
		this.accuracy = Math.round(accuracy);
		String textAddress = getText(R.string.position) + ": "
				+ getResources().getString(com.renvatro.android.vigicontrol.R.string.address_aprox) + " " + address
				+ ", " + getResources().getString(com.renvatro.android.vigicontrol.R.string.acurrancy) + ": "
				+ this.accuracy;
		textViewAddress.setText(textAddress);

		// The raw float parameter is compared, not the rounded field: 37.6 starts a lookup, while
		// 50.0 or more only updates the text.
		if (latitude != null && longitude != null && addressNeedMorePrecision && accuracy < 50) {
			addressNeedMorePrecision = false;
			if (directionsTask != null)
				directionsTask.cancel();
			directionsTask = new ReverseGeocoder(this, latitude.toString(), longitude.toString());
			directionsTask.execute();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		RenvaTroApplication app= RenvaTroApplication.getAppContext();
		// The app language is re-applied after returning from the dialog activity.
		app.setLanguage(app.getLanguage());
		
		if (requestCode == NFC_REQUEST) {
			if (resultCode == RESULT_OK) {
				boolean success = data.getBooleanExtra("success", false);
				
				if (success)
					Toast.makeText(this, R.string.tag_writing_ok, Toast.LENGTH_LONG).show();
					
				// Only a new checkpoint needs creating on the server; for an existing one, writing
				// the tag is enough.
				if (success && checkNew.isChecked()){
					showLoadingText(getText(R.string.creating_cp_2).toString());
					String port = String.valueOf(RenvaTroApplication.getAppContext().getPort());
					// Reference and name are URL-encoded; coordinates are appended in Double's
					// string form, with tolerance fixed at 1 and type at 3.
					String url = "http://" + RenvaTroApplication.getAppContext().getIp() + ":" + port + AppParams.REST_CREATE_CHECKPOINT + "&cue_iid="
							+ RenvaTroApplication.getAppContext().getAccountId() + "&chp_cReference=" + Uri.encode(reference) + "&chp_rLatitud="
							+ latitude + "&chp_rLongitud=" + longitude + "&chp_iTolerancia=" + 1
							+ "&chp_nTipo=3&zon_cdescripcion="
							+ Uri.encode(inputName.getText().toString()) + "&zon_mobservacion=";
					
					ToolBox.getLogDateString();
					// Single quotes in the name are doubled before it goes into the log text.
					final String nameLog = " (Name:" + inputName.getText().toString().replace("'", "''") + ", NFC: " + reference + ")";
					final String coords = " (Lat:" + latitude + ", Long:" + longitude + ", Acur:"
							+ String.valueOf(accuracy) + ")";
					// The position is built before the request so the failure callback can queue
					// exactly what was written.
					final RoundPosition p = new RoundPosition();
					p.setName(inputName.getText().toString());
					p.setQrCode("");
					p.setBeacon("");
					p.setNfc(reference);
					p.setManualCheckpointId("");
					p.setLatitude(latitude);
					p.setLongitude(longitude);
					p.setAccuracy(accuracy);
					p.setPositionSource("");
					p.setDate(new Date());
					p.setPosition(0);

					LogRepository.addLog("CREATED NFC_CHECKPOINT " + coords + " "
							+ nameLog);
					
					new HttpGetRequest(url, new HttpRequestListener() {

						@Override
						public void onRequestFinished(boolean success, String response) {
							hideLoading();
							if (success) {
								Toast.makeText(WriteNfcTagActivity.this, R.string.checkpoint_created_ok, Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(WriteNfcTagActivity.this, R.string.checkpoint_created_error, Toast.LENGTH_LONG).show();
								LogRepository.addLog("NFC_CHECKPOINT SEND FAILED. NAME: "
										+ inputName.getText().toString().replace("'", "''"));
								// Queue the new checkpoint as a pending round so it is sent later
								Round r = new Round();
								r.setName("");
								r.setId("-1");
								ArrayList<RoundPosition> positions = new ArrayList<RoundPosition>();
								positions.add(p);
								r.setPositions(positions);
								r.setNextPositionToSend(0);
								RenvaTroApplication.getAppContext().addPendingRoundToSend(r);
								// The send is handed to the scheduled pending-rounds service
								// instead of being retried here.
								RenvaTroApplication.getAppContext().scheduleSendPendingRoundsService();
							}
						}

						@Override
						public void onProgressUpdated(int progress) {
						}
					}).execute();

				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops polling and any running lookup so neither calls back into a destroyed activity.
		cancelTimer();
		if (directionsTask != null)
			directionsTask.cancel();
	}

	@Override
	public void onReverseGeocoderAsyncTaskFinished(String result) {

		// Stored so later location updates show this address next to the new accuracy.
		this.address = result;

		String textAddress = getText(R.string.position) + ": "
				+ getResources().getString(com.renvatro.android.vigicontrol.R.string.address_aprox) + " " + result
				+ ", " + getResources().getString(com.renvatro.android.vigicontrol.R.string.acurrancy) + ": "
				+ accuracy;
		textViewAddress.setText(textAddress);

		// Re-opens the gate, so the next fix under 50 starts another lookup.
		addressNeedMorePrecision = true;

	}
}
