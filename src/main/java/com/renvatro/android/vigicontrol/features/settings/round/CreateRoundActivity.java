/*
 * Lets the user build a round as an ordered list of checkpoint positions. The list is kept in
 * private SharedPreferences as a JSON array: it is read once when the screen is created and
 * rewritten after every change. Checkpoints are appended from the result of
 * CreateCheckpointActivity, removed one at a time through the list's context menu, or cleared all
 * at once after a confirmation. A long press on the send button asks for a name and starts a
 * SendRoundTask, and the callbacks at the end of the class update the loading text. If the send
 * fails, the callbacks queue the round with the application for a later retry, and either way they
 * empty the local list. The map button hands the current list to the application object before
 * opening the map screen.
 */
package com.renvatro.android.vigicontrol.features.settings.round;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.model.Round;
import com.renvatro.android.vigicontrol.model.RoundPosition;
import com.renvatro.android.vigicontrol.utils.AppParams;
import com.renvatro.android.vigicontrol.utils.SendRoundTask;
import com.renvatro.android.vigicontrol.utils.SendRoundTaskListener;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateRoundActivity extends RenvaTroActivity implements SendRoundTaskListener{
    private static final String TAG = "@-CreateRoundActivity";

    /**
     * The single working copy of the round. The list adapter, the application's roundPositions
     * field and SendRoundTask are all given this same reference, and every change here is followed
     * by saveRound so that storage matches it.
     */
    private ArrayList<RoundPosition> list;

    private Button buttonAddCP;
    private Button buttonViewInMap;
    private Button buttonRound;
    private Button buttonSendRound;

    /**
     * Request code passed to startActivityForResult and checked in onActivityResult, so only
     * results from CreateCheckpointActivity add a checkpoint.
     */
    private static final int CHECKPOINT_REQUEST = 1000;
    private ListView listRound;
    RoundPosition newPosition;
    /**
     * Kept as a field so the dialog's OK listener can assign the typed name before the task is
     * started.
     */
    String roundName;
    /**
     * Number given to the next added checkpoint, minus one. It starts at the loaded list size and
     * is adjusted by add (+1), delete (-1), clear and send (reset to 0), so it stays equal to
     * list.size().
     */
    int positionCount = 0;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.crear_ronda);

        findAndInitViews();
        setBackgroundImage();

    }

    @Override
    protected void findAndInitViews() {

        // loadRound must run first: it creates list, which positionCount and the adapter below
        // both read.
        loadRound();
        positionCount = list.size();

        listRound = (ListView) findViewById(R.id.listRound);
        // Registering the list makes a long press on a row call onCreateContextMenu, and the
        // chosen item then reaches onContextItemSelected with the row index.
        registerForContextMenu(listRound);

        listRound.setAdapter(
                new RoundPositionAdapter(this, list));

        buttonViewInMap = (Button) findViewById(R.id.buttonViewInMap);
        buttonViewInMap.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Go to view map activity
                        RenvaTroApplication.getAppContext().roundPositions = list;
                        // The positions were already handed over through the application field on
                        // the line above, so this Intent carries no extras.
                        Intent i = new Intent(CreateRoundActivity.this, ViewRoundInMapActivity.class);
                        startActivity(i);
                    }
                }
        );

        buttonSendRound = (Button) findViewById(R.id.buttonSendRound);
        // Sending needs a long press; no plain click listener is set on this button.
        buttonSendRound.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        Vibrator vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        vibe.vibrate(500);

                        // Send round
                        if (list.size() == 0) {
                            // An empty round is refused with a toast before the name dialog is
                            // built, so SendRoundTask never receives an empty list.
                            Toast.makeText(CreateRoundActivity.this, getText(R.string.round_empty), Toast.LENGTH_LONG).show();
                            return false;
                        }

                        AlertDialog.Builder alert = new AlertDialog.Builder(CreateRoundActivity.this);

                        alert.setMessage(getText(R.string.route_name));

                        // The EditText is wrapped in a RelativeLayout so the 20-pixel side margins
                        // set below are applied inside the dialog.
                        final EditText input = new EditText(CreateRoundActivity.this);

                        RelativeLayout relativeLayout = new RelativeLayout(CreateRoundActivity.this);

                        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        relativeLayout.setLayoutParams(relativeParams);

                        RelativeLayout.LayoutParams editTextRelativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        editTextRelativeParams.setMargins(20, 0, 20, 0);
                        input.setLayoutParams(editTextRelativeParams);
                        input.setInputType(InputType.TYPE_CLASS_TEXT);

                        relativeLayout.addView(input);
                        alert.setView(relativeLayout);


                        alert.setPositiveButton(getText(R.string.aceptar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                roundName = input.getText().toString();

                                // A name made only of spaces is rejected. The dialog has already
                                // closed at this point, so the user must long-press again to
                                // retry.
                                if (roundName.trim().equals("")) {
                                    Toast.makeText(CreateRoundActivity.this,
                                            getText(R.string.error_input_name), Toast.LENGTH_LONG).show();

                                    return;
                                }

                                LogRepository.addLog("SEND_ROUND" + " CLICK");

                                // Send round
                                showLoadingText(getResources().getText(R.string.creating_round).toString());

                                // On newer platforms a plain execute() runs AsyncTasks one at a
                                // time on a shared serial executor, so the pool executor is chosen
                                // there to keep this task from waiting behind others. This
                                // activity implements SendRoundTaskListener and is passed as the
                                // first argument.
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
                                    new SendRoundTask(CreateRoundActivity.this,
                                            list,
                                            roundName,
                                            "",
                                            0).execute();
                                } else {
                                    new SendRoundTask(CreateRoundActivity.this,
                                            list,
                                            roundName,
                                            "",
                                            0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                        });

                        alert.setNegativeButton(getText(R.string.cancelar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        });

                        alert.show();

                        // Returning false reports the long press as not consumed; the dialog is
                        // already showing.
                        return false;
                    }
                }
        );

        buttonRound = (Button) findViewById(R.id.buttonStartRound);
        // A long press on this button clears the whole round after the user confirms.
        buttonRound.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        Vibrator vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        vibe.vibrate(500);

                        // Delete round
                        AlertDialog.Builder builder = new AlertDialog.Builder(CreateRoundActivity.this);
                        builder.setMessage(R.string.confirm_delete_round);
                        // With cancelable set to false, back or an outside touch cannot dismiss
                        // the dialog; only the yes or no buttons close it, and no does nothing.
                        builder.setCancelable(false)
                                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        return;
                                    }
                                });

                        builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The count is reset so the next added checkpoint is numbered 1,
                                // and saveRound then stores an empty JSON array.
                                positionCount = 0;
                                list.clear();
                                saveRound();
                                // A fresh adapter is set instead of notifying the old one; both
                                // wrap the same list object.
                                listRound.setAdapter(
                                        new RoundPositionAdapter(CreateRoundActivity.this, list));
                            }
                        });

                        builder.create().show();

                        return false;
                    }
                }
        );


        buttonAddCP = (Button) findViewById(R.id.buttonCreateCheckpoint);
        buttonAddCP.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        Vibrator vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        vibe.vibrate(500);

                        // Go to create checkpoint activity

                        Intent i = new Intent(CreateRoundActivity.this,  CreateCheckpointActivity.class);
                        // The new checkpoint comes back through onActivityResult, matched by
                        // CHECKPOINT_REQUEST.
                        startActivityForResult(i, CHECKPOINT_REQUEST);

                        return false;
                    }
                }
        );
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // The Delete entry gets item id 0, which is the case onContextItemSelected handles.
        if (v.getId() == R.id.listRound) {
            menu.add(0, 0, 0, R.string.delete);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The cast relies on the menu coming from an AdapterView; the round ListView is the only
        // view registered for a context menu.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case 0:
                LogRepository.addLog("DELETED ROUND_CHECKPOINT " + info.position);

                // Removing by index shifts the later rows down, so every remaining position is
                // renumbered from 1. Example: rows numbered 1,2,3,4 and index 1 deleted leaves
                // rows numbered 1,2,3.
                list.remove(info.position);
                int i = 0;
                for (RoundPosition position : list) {
                    position.setPosition(++i);
                }

                saveRound();
                // Keeps positionCount equal to the list size, so the next added checkpoint is
                // numbered size+1.
                positionCount--;

                listRound.setAdapter(
                        new RoundPositionAdapter(this, list));
                break;
            default:
        }

        // true is returned for every item, including ids that fall to the default branch.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Re-applies the language the application already holds before any result is handled.
        RenvaTroApplication.getAppContext().setLanguage(RenvaTroApplication.getAppContext().getLanguage());

        // Cancelled results and other request codes add nothing, and the Intent's extras are read
        // only after RESULT_OK.
        if (requestCode == CHECKPOINT_REQUEST && resultCode == RESULT_OK)
        {
            RoundPosition position = new RoundPosition();
            // These extra keys have to match the ones CreateCheckpointActivity puts into its
            // result Intent.
            position.setName(data.getExtras().getString("cpName"));
            position.setQrCode(data.getExtras().getString("qrCode"));
            position.setBeacon(data.getExtras().getString("beacon"));
            position.setNfc(data.getExtras().getString("nfc"));
            position.setManualCheckpointId(data.getExtras().getString("manual"));
            position.setLatitude(data.getExtras().getDouble("latitude"));
            position.setLongitude(data.getExtras().getDouble("longitude"));
            position.setAccuracy(data.getExtras().getInt("accuracy"));
            position.setPositionSource(data.getExtras().getString("positionSource"));
            position.setDate(new Date());
            // The new checkpoint is numbered after the current count: with 3 checkpoints present
            // it becomes 4, and positionCount then becomes 4.
            position.setPosition(positionCount + 1);

            newPosition = position;
            positionCount++;
            list.add(position);

            String checkpointData = " (Name:" + position.getName().toString() + ", QR: " + position.getQrCode() + ", Beacon: " + position.getBeacon() + ", NFC: " + position.getNfc() + ", ManualCP: " + position.getManualCheckpointId() + ")";
            String positionData = " (Lat:" + position.getLatitude() + ", Long:" + position.getLongitude() + ", Acur:" + position.getAccuracy() + ", Src:" + position.getPositionSource() + ")";

            // Single quotes are doubled only in the checkpoint part (a'b becomes a''b); the
            // coordinate part is logged as built.
            LogRepository.addLog("ADDED ROUND_CHECKPOINT " + positionData + " " + checkpointData.replace("'", "''"));

            saveRound();

            listRound.setAdapter(
                    new RoundPositionAdapter(this, list));

            // Scrolls so that the appended checkpoint, now the last row, is visible.
            listRound.setSelection(listRound.getCount() - 1);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Reads the JSON stored under the "round" key, which defaults to "[]", so a first run gives an
     * empty list. date, positionNumber, latitude, longitude, accuracy, method and name are read
     * with get calls, which throw when a key is missing. beacon, qr, manual and nfc default to an
     * empty string. An exception ends the loop, and the entries parsed before it stay in list.
     */
    private void loadRound() {
        SharedPreferences storage = this.getSharedPreferences(AppParams.LOCAL_ROUND_PREFERENCES_NAME, this.MODE_PRIVATE);

        String jsonText = storage.getString("round", "[]");

        list = new ArrayList<RoundPosition>();

        try {
            JSONArray array = new JSONArray(jsonText);

            for (int i = 0; i < array.length(); i++) {
                RoundPosition position = new RoundPosition();
                // The date is stored as epoch milliseconds by saveRound and rebuilt here.
                position.setDate(new Date(array.getJSONObject(i).getLong("date")));
                position.setPosition(array.getJSONObject(i).getInt("positionNumber"));
                position.setLatitude(array.getJSONObject(i).getDouble("latitude"));
                position.setLongitude(array.getJSONObject(i).getDouble("longitude"));
                position.setAccuracy(array.getJSONObject(i).getInt("accuracy"));
                position.setPositionSource(array.getJSONObject(i).getString("method"));
                position.setBeacon(array.getJSONObject(i).optString("beacon", ""));
                position.setQrCode(array.getJSONObject(i).optString("qr", ""));
                position.setManualCheckpointId(array.getJSONObject(i).optString("manual", ""));
                position.setNfc(array.getJSONObject(i).optString("nfc", ""));
                position.setName(array.getJSONObject(i).getString("name"));

                list.add(position);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the entries in list order under the same keys loadRound reads; positionSource is
     * stored as "method" and the QR code as "qr". An entry whose put throws is left out of the
     * array.
     */
    private void saveRound() {
        JSONArray array = new JSONArray();
        JSONObject object;
        for (int i = 0; i < list.size(); i++) {
            object = new JSONObject();
            try {
                object.put("date", list.get(i).getDate().getTime());
                object.put("positionNumber", list.get(i).getPosition());
                object.put("latitude", list.get(i).getLatitude());
                object.put("longitude", list.get(i).getLongitude());
                object.put("accuracy", list.get(i).getAccuracy());
                object.put("method", list.get(i).getPositionSource());
                object.put("beacon", list.get(i).getBeacon());
                object.put("qr", list.get(i).getQrCode());
                object.put("manual", list.get(i).getManualCheckpointId());
                object.put("nfc", list.get(i).getNfc());
                object.put("name", list.get(i).getName());

                array.put(object);

            } catch (JSONException e) {
            }
        }

        SharedPreferences storage = this.getSharedPreferences(AppParams.LOCAL_ROUND_PREFERENCES_NAME, this.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();

        editor.putString("round", array.toString());

        // commit writes to storage before returning, so the stored round is up to date before the
        // adapter is rebuilt.
        editor.commit();
    }

    @Override
    public void onSendFinished(boolean result, String roundId, String name, int nextPositionToSend) {
        hideLoading();
        if (result) {
            LogRepository.addLog("SEND_ROUND" + " SEND OK. NAME: " + name.replace("'", "''"));
            Toast.makeText(CreateRoundActivity.this, getText(R.string.round_sent_ok), Toast.LENGTH_LONG).show();

        } else {
            LogRepository.addLog("SEND_ROUND" + " SEND FAILED. NAME: " + name.replace("'", "''"));

            // Add pending round to send
            Round round = new Round();
            round.setName(name);
            round.setId(roundId);
            round.setPositions(list);
            round.setNextPositionToSend(nextPositionToSend);

            // Error inform
            Toast.makeText(CreateRoundActivity.this, getText(R.string.round_sent_error), Toast.LENGTH_LONG).show();

            RenvaTroApplication.getAppContext().addPendingRoundToSend(round);
            RenvaTroApplication.getAppContext().scheduleSendPendingRoundsService();
        }

        // Whether the send worked or not, the local draft is discarded and an empty round is
        // saved. After a failure, the queued Round is what remains to be retried.
        positionCount = 0;
        list.clear();
        saveRound();

        listRound.setAdapter(
                new RoundPositionAdapter(CreateRoundActivity.this, list));

    }

    @Override
    public void onSendProgress(int position) {
        // Builds text such as "<creating_cp>: 3 <of> 10", with the list size as the total.
        showLoadingText(getResources().getText(R.string.creating_cp).toString() + ": " + position + " " + getResources().getText(R.string.of).toString() + " " + list.size());
    }
}
