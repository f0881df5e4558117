/*
 * Writes a text string as a single MIME record to the next NFC tag the user taps, then reports
 * whether the write worked. onCreate checks for an enabled adapter and reads the "data" text and
 * the "lock" flag from the launching intent. While the screen is resumed, foreground dispatch
 * sends any discovered tag to onNewIntent. There writeTag tries an NDEF-formatted tag first and a
 * formattable blank tag second, and its WriteResponse sets the "success" extra. The first tag seen
 * ends the activity with RESULT_OK whatever the outcome, so the caller must check "success".
 */
package com.renvatro.android.vigicontrol.features.dialogs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.TagTechnology;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.utils.Utils;

import java.io.IOException;

public class WriteNfcDialog extends Activity {

    private NfcAdapter mNfcAdapter;
    private PendingIntent mNfcPendingIntent;
    private IntentFilter[] mWriteTagFilters;
    /**
     * When true, a successful write on an NDEF tag is followed by makeReadOnly, which cannot be
     * undone.
     */
    private boolean writeProtect = false;
    private static final String TAG = "NfcWriter";
    /**
     * Payload text. It stays empty when the intent has no "data" extra, which gives a record with
     * an empty payload.
     */
    private String data = "";

    /**
     * The same type string NfcDialog filters on, so tags written here are picked up by that
     * reader.
     */
    public static final String MIME_TYPE = "vigicontrol/cp";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT < 26) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.write_nfc);

        super.onCreate(savedInstanceState);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {

            mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (mNfcAdapter == null) {
                LogRepository.addLog("NFC: WriteNfcDialog -> The device does not support NFC");
                Toast.makeText( this, getString(R.string.nfc_not_supported), Toast.LENGTH_LONG ).show();
                finish();
                return;
            } else if (!mNfcAdapter.isEnabled()) {
                LogRepository.addLog("NFC: WriteNfcDialog -> NFC is disabled");
                Toast.makeText( this, getString(R.string.nfc_disabled), Toast.LENGTH_LONG ).show();
                finish();
                return;
            } else {

                // SINGLE_TOP with CLEAR_TOP sends the tag to the running instance's onNewIntent
                // instead of creating a new one; the intent is mutable so the system can add the
                // tag extras.
                mNfcPendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_MUTABLE);

                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    if (extras.containsKey("data")) {
                        this.data = extras.getString("data");
                    }

                    if (extras.containsKey("lock")) {
                        this.writeProtect = extras.getBoolean("lock");
                    }
                }

                // ACTION_TAG_DISCOVERED with no data type matches any tag, including blank
                // unformatted ones that NDEF dispatch would not report.
                IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);

                mWriteTagFilters = new IntentFilter[] { tagDetected };
            }
        } else {
            LogRepository.addLog("NFC: WriteNfcDialog -> The device does not support NFC (else)");
            Toast.makeText( this, getString(R.string.nfc_not_supported), Toast.LENGTH_LONG ).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped when onCreate found no adapter.
        if(mNfcAdapter != null) {
            mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, mWriteTagFilters, null);
        }
        RenvaTroApplication.getAppContext().setCurrentViewContext(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
        }
        RenvaTroApplication.getAppContext().setCurrentViewContext(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            Tag myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // The message is built again from data for each tag.
            WriteResponse wr = writeTag(getTagAsNdef(), myTag);
            LogRepository.addLog(((wr.getStatus() == 1) ? "NFC Tag writing OK: " : "NFC Tag writing Failed: ") + wr.getMessage());
            Bundle conBundle = new Bundle();
            // Status 1 maps to true and any other status to false.
            conBundle.putBoolean("success", wr.getStatus() == 1 ? true : false);
            // The extra is added to the received tag intent, and that intent is returned as the
            // result, so the caller also gets the tag extras.
            intent.putExtras(conBundle);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    public WriteResponse writeTag(NdefMessage message, Tag tag) {
        // The serialized size feeds the capacity check below. For example, a 200-byte message on a
        // tag whose getMaxSize is 137 fails with "Tag capacity is 137 bytes, message is 200
        // bytes."
        int size = message.toByteArray().length;

        try {
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                // connect and the write calls can throw, and anything thrown lands in the outer
                // catch, which shows a toast and returns the generic failure.
                ndef.connect();
                try {

                if (!ndef.isWritable()) {
                    Toast.makeText( this, R.string.tag_read_only, Toast.LENGTH_SHORT ).show();
                    return new WriteResponse(0,"Tag is read-only");
                }

                if (ndef.getMaxSize() < size) {
                    String result = "Tag capacity is " + ndef.getMaxSize() + " bytes, message is " + size + " bytes.";
                    Toast.makeText( this, R.string.tag_capacity_error, Toast.LENGTH_SHORT ).show();
                    return new WriteResponse(0, result);
                }

                ndef.writeNdefMessage(message);
                // Locking is tried only after the write returned, and only on this pre-formatted
                // path, not after formatting a blank tag.
                if (writeProtect) ndef.makeReadOnly();
                return new WriteResponse(1, "Wrote message to pre-formatted tag.");
                } finally {
                    // Closes the connection on every exit from this block, including the early
                    // returns.
                    closeQuietly(ndef);
                }
            } else {
                // A tag without NDEF may still be formattable, and format writes the message as
                // part of formatting.
                NdefFormatable format = NdefFormatable.get(tag);
                if (format != null) {
                    try {
                        format.connect();
                        format.format(message);
                        return new WriteResponse(1,"Formatted tag and wrote message");
                    } catch (IOException e) {
                        Toast.makeText( this, R.string.tag_writing_error, Toast.LENGTH_SHORT ).show();
                        return new WriteResponse(0, "Failed to format tag.");
                    } finally {
                        closeQuietly(format);
                    }
                } else {
                    Toast.makeText( this, R.string.tag_format_error, Toast.LENGTH_SHORT ).show();
                    return new WriteResponse(0, "Tag doesn't support NDEF.");
                }
            }
        } catch (Exception e) {
            Toast.makeText( this, R.string.tag_writing_error, Toast.LENGTH_SHORT ).show();
        }

        return new WriteResponse(0,"Failed to write tag");
    }

    /**
     * Close errors are ignored, so a tag removed during the write does not replace the result
     * already chosen.
     */
    private void closeQuietly(TagTechnology tech) {
        try {
            tech.close();
        } catch (IOException e) {
            // The tag may already be out of range.
        }
    }

    private NdefMessage getTagAsNdef() {
        // getBytes() with no charset uses the platform default, while NfcDialog decodes the
        // payload as US-ASCII, so the text comes back unchanged only when it is plain ASCII.
        byte[] mime = MIME_TYPE.getBytes();

        // Empty id: the record has no identifier.
        byte[] id = new byte[0];

        byte[] payload = data.getBytes();

        NdefRecord mimeRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mime, id, payload);
        return new NdefMessage(mimeRecord);
    }

    /**
     * Status 1 means the message was written and 0 means it was not; message says why, for the
     * log.
     */
    private class WriteResponse {
        int status;
        String message;
        WriteResponse(int Status, String Message) {
            this.status = Status;
            this.message = Message;
        }
        public int getStatus() {
            return status;
        }
        public String getMessage() {
            return message;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Passes the base context through Utils.wrapContext with the app's language code before
        // the activity uses it.
        super.attachBaseContext(Utils.wrapContext(newBase, RenvaTroApplication.getAppContext().getLanguage().getCode()));
    }
}
