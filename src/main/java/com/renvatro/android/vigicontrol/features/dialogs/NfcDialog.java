/*
 * Reads a code from an NFC tag and hands it back to the calling activity as its result. onCreate
 * checks that the device has an enabled NFC adapter and handles the launching intent. While the
 * screen is resumed, foreground dispatch routes matching NDEF tags to onNewIntent. handleIntent
 * accepts only NDEF intents of MIME_TYPE and starts a background NdefReaderTask, and tagSent stops
 * a second tap from starting another read while one is pending. The task returns the first MIME
 * record's payload as text: on success it finishes with RESULT_OK and a "code" extra, and on
 * failure it shows a toast and clears tagSent so the user can tap again.
 */
package com.renvatro.android.vigicontrol.features.dialogs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;

import java.io.UnsupportedEncodingException;

public class NfcDialog extends Activity {

    /**
     * MIME type accepted by the dispatch filter and checked again in handleIntent; WriteNfcDialog
     * writes tags with the same type string.
     */
    public static final String MIME_TYPE = "vigicontrol/cp";
    public static final String TAG = "NfcReader";

    private NfcAdapter mNfcAdapter;

    /**
     * True from the moment a read starts until that read fails; only onPostExecute clears it.
     */
    private boolean tagSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is locked to portrait only below API 26.
        if (Build.VERSION.SDK_INT < 26) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.nfc);

        // NfcAdapter.getDefaultAdapter(Context) needs API 10, so older devices are treated as
        // having no NFC.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
            mNfcAdapter = NfcAdapter.getDefaultAdapter( this );

            if (mNfcAdapter == null) {
                LogRepository.addLog("NFC: NfcDialog -> The device does not support NFC");
                Toast.makeText( this, getString(R.string.nfc_not_supported), Toast.LENGTH_LONG ).show();
                finish();
                return;
            } else if (!mNfcAdapter.isEnabled()) {
                LogRepository.addLog("NFC: NfcDialog -> NFC is disabled");
                Toast.makeText( this, getString(R.string.nfc_disabled), Toast.LENGTH_LONG ).show();
                finish();
                return;
            } else {
                LogRepository.addLog("NFC: NfcDialog -> handleIntent");
                // Handles the intent that started the activity, so a launch caused by a tag is
                // read at once instead of waiting for another tap.
                handleIntent( getIntent() );
            }
        } else {
            LogRepository.addLog("NFC: NfcDialog -> The device does not support NFC (else)");
            Toast.makeText( this, getString(R.string.nfc_not_supported), Toast.LENGTH_LONG ).show();
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Enabled again on every resume because foreground dispatch only applies while this
        // activity is in the foreground.
        setupForegroundDispatch(this, mNfcAdapter);
        // Registers this screen as the app-wide current view context; onPause clears it again.
        RenvaTroApplication.getAppContext().setCurrentViewContext(this);
    }

    @Override
    protected void onPause() {
        // Android requires foreground dispatch to be disabled before the activity leaves the
        // resumed state, so this runs ahead of super.onPause().
        stopForegroundDispatch(this, mNfcAdapter);

        super.onPause();
        RenvaTroApplication.getAppContext().setCurrentViewContext(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
            handleIntent(intent);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void handleIntent(Intent intent) {
        // Intents with any other action are ignored without feedback.
        String action = intent.getAction();
        LogRepository.addLog("NFC: NfcDialog -> handleIntent action =>" + action);
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

            String type = intent.getType();
            LogRepository.addLog("NFC: NfcDialog -> handleIntent getType =>" + type);
            if (MIME_TYPE.equals(type)) {

                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

                // Only one read runs at a time. tagSent is cleared when that read fails, so a
                // later tap can start another read.
                if(!tagSent)
                    new NdefReaderTask().execute(tag);

                tagSent = true;

            } else {
                Log.d(TAG, "Wrong mime type: " + type);
                Toast.makeText( this, getString(R.string.nfc_error_format), Toast.LENGTH_LONG ).show();
            }
        }
    }

    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
            // The pending intent targets this same activity class with SINGLE_TOP, so a matching
            // tag reaches the running instance through onNewIntent instead of starting a new one.
            final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // From API 31 a mutability flag is mandatory, and the intent must be mutable because
            // the system adds the tag extras to it when a tag is found.
            final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);

            final IntentFilter[] filters = new IntentFilter[1];
            // An empty tech list means matching is done by the intent filter alone.
            final String[][] techList = new String[][]{};

            filters[0] = new IntentFilter();
            filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
            filters[0].addCategory(Intent.CATEGORY_DEFAULT);
            try {
                filters[0].addDataType(MIME_TYPE);
            } catch (IntentFilter.MalformedMimeTypeException e) {
                e.printStackTrace();
            }

            adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
        }

    }

    public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1){
            adapter.disableForegroundDispatch(activity);
        }
    }

    private class NdefReaderTask extends AsyncTask<Tag, Void, String> {

        @Override
        protected String doInBackground(Tag... params) {
            // Only the first tag passed to execute is read.
            Tag tag = params[0];

            // Ndef.get returns null for a tag that does not expose the NDEF technology, and the
            // read then ends as a failure.
            Ndef ndef = Ndef.get(tag);
            if (ndef == null) {
                // NDEF is not supported by this Tag.
                LogRepository.addLog("NFC: NfcDialog -> NDEF is not supported by this Tag.");
                return null;
            }

            // Uses the message cached when the tag was discovered, so this step needs no connect
            // or I/O with the tag.
            NdefMessage ndefMessage = ndef.getCachedNdefMessage();

            NdefRecord[] records = ndefMessage.getRecords();
            // The first record with TNF_MIME_MEDIA wins, and its type is not compared again
            // because the intent type already matched. Records of other formats are skipped, and a
            // message with no MIME record gives null.
            for (NdefRecord ndefRecord : records) {
                if (ndefRecord.getTnf() == NdefRecord.TNF_MIME_MEDIA) {
                    LogRepository.addLog("NFC: NfcDialog -> Type2 is correct");
                    return readText(ndefRecord);
                } else {
                    LogRepository.addLog("NFC: NfcDialog -> Type2 is incorrect");
                }
            }

            return null;
        }

        private String readText(NdefRecord record) {
            String payload = null;
            try {
                byte[] payloadArray = record.getPayload();
                // US-ASCII is a charset every Java platform must provide, so the catch below is
                // not expected to run; bytes outside ASCII decode to replacement characters.
                payload  = new String(payloadArray, "US-ASCII");
            } catch (UnsupportedEncodingException e) {
                LogRepository.addLog("NFC: NfcDialog -> readText error");
            }
            return payload;
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the main thread, so it may touch the UI and tagSent directly.
            if (result != null) {

                Bundle conBundle = new Bundle();
                // The caller reads the tag text under the "code" key.
                conBundle.putString("code", result);
                Intent intent = new Intent();
                intent.putExtras(conBundle);

                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {
                Toast.makeText( NfcDialog.this, getString(R.string.nfc_error_reading), Toast.LENGTH_LONG ).show();
                // Clearing the flag lets the next tag delivered to onNewIntent start a fresh read.
                tagSent = false;
            }
        }
    }
}
