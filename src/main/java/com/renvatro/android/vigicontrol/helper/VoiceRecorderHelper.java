/*
 * Records microphone audio as AAC in an MPEG-4 container, into a file made by
 * FileUtils.createAudioFile. checkPermissionsAndStartRecording starts at once when RECORD_AUDIO is
 * granted; otherwise it asks through the Activity, and the caller must call it again after the
 * result. Only the latest recording file is kept, since each start deletes the previous one. The
 * mIsRecording flag turns true one second after start, and stopRecording calls MediaRecorder.stop
 * only when the flag is set.
 */
package com.renvatro.android.vigicontrol.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;

public class VoiceRecorderHelper {

    /**
     * Request code to match in the Activity's onRequestPermissionsResult.
     */
    public static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;

    private Context mContext;
    private String mCurrentAudioName;
    private String mCurrentAudioPath;
    private File mAudioFile;
    private MediaRecorder mRecorder = null;
    private boolean mIsRecording = false;
    private Handler mHandler;

    public VoiceRecorderHelper(Context context) {
        mContext = context;
    }

    private void requestRecordingPermission() {
        // The cast needs mContext to be an Activity; any other Context throws ClassCastException.
        ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);
    }

    public void checkPermissionsAndStartRecording() throws IOException {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        } else {
            requestRecordingPermission();
        }
    }

    private void startRecording() throws IOException {
        mIsRecording = false;

        if (mCurrentAudioPath != null){
            FileUtils.deleteFileNoCheck(mCurrentAudioPath);
        }
        mAudioFile = FileUtils.createAudioFile(mContext);

        mCurrentAudioPath = mAudioFile.getAbsolutePath();
        mCurrentAudioName = mAudioFile.getName();

        // MediaRecorder needs this order: source, then output format, then output file and
        // encoder, all before prepare and start.
        mRecorder = new MediaRecorder();                                //Initialize the object
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);        //Set audio default from microphone
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);   //Set output format
        mRecorder.setOutputFile(mCurrentAudioPath);                     //Set output file
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        try {
            mRecorder.prepare();
        } catch (IOException e) {
            // Frees the native recorder before the exception goes on to the caller.
            mRecorder.release();
            throw e;
        }
        mRecorder.start();

        // new Handler() binds to the calling thread's Looper, so startRecording must run on a
        // thread that has one.
        mHandler = new Handler();
        // MediaRecorder.stop throws a RuntimeException when no valid data has been recorded yet,
        // so stop is allowed only after a second of recording.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mIsRecording = true;
            }
        }, 1000);
    }

    /**
     * Skips mRecorder or mHandler while it is null, as before startRecording or after a failed
     * start. A recorder that exists is released, and the pending flag update is removed.
     */
    public void stopRecording() {
        if (mRecorder != null) {
            if (mIsRecording) {
                mRecorder.stop();
            }
            mRecorder.release();        // Free resources
            mRecorder = null;
        }

        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Null until the first start.
     */
    public String getCurrentAudioName() {
        return mCurrentAudioName;
    }

    public String getCurrentAudioPath() {
        return mCurrentAudioPath;
    }
}
