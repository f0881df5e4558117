/*
 * Records a short video from the default camera and returns the file's absolute path to the caller
 * as an activity result. onCreate, and onResume after a pause, open the camera and add a
 * CameraPreview to the layout. The record button configures a MediaRecorder on that camera, starts
 * it, and starts a one-second timer that updates the elapsed-time label. A second tap, or the
 * recorder reaching its 10-second cap, stops recording and finishes with RESULT_OK carrying
 * EXTRA_VIDEO_PATH, while setup failures finish with RESULT_CANCELED. onPause stops any recording,
 * then releases the recorder before the camera.
 */
package com.renvatro.android.vigicontrol.features.videorecord;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.view.CameraPreview;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VideoRecordActivity extends AppCompatActivity {

    /**
     * Key of the result extra holding the absolute path of the recorded file; it is put only on a
     * RESULT_OK result.
     */
    public static final String EXTRA_VIDEO_PATH = "extraVideoPath";

    private FrameLayout mLayCameraPreview;
    private CameraPreview mPreview;
    private LinearLayout mLayRecordTime;
    private ImageView mImgRecRed;
    private ImageButton mBtnRecord;
    private TextView mTxtRecordTime;

    /**
     * Main-thread handler that runs mRecordingTimerRunnable once per second while recording.
     */
    private Handler mRecordingTimerHandler;
    /**
     * True only between a successful MediaRecorder.start and stopRecording; it decides what a
     * button tap does, and it turns a repeated stopRecording call into a no-op.
     */
    private boolean mIsRecording = false;
    private int mRecordingTime = 0;

    private MediaRecorder mMediaRecorder;
    private Camera mCamera;
    /**
     * Path of the current output file, set by createVideoFile; nulled when stopping fails, which
     * makes finishSuccess finish as cancelled instead.
     */
    private String mFileName;

    /**
     * Explicit intent for this screen; the caller must start it for a result to read
     * EXTRA_VIDEO_PATH.
     */
    public static Intent getCallingIntent(Context context) {
        Intent i = new Intent(context, VideoRecordActivity.class);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_record);

        // Views are bound first because startCamera adds the preview into mLayCameraPreview.
        initViews();
        startCamera();

        mRecordingTimerHandler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers this activity as the application's current view context; onPause clears it
        // again.
        RenvaTroApplication.getAppContext().setCurrentViewContext(VideoRecordActivity.this);

        // onPause releases the camera, so reopen it and rebuild the preview when coming back.
        if (mCamera == null) {
            // The old preview still holds the released camera, so it is removed before startCamera
            // adds a fresh one.
            if (mPreview != null) {
                mLayCameraPreview.removeView(mPreview);
            }
            startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        RenvaTroApplication.getAppContext().setCurrentViewContext(null);
        // Stopping first cancels the timer and finalizes any recording before the recorder and
        // camera are released; no result is set here.
        stopRecording();
        releaseMediaRecorder();       // if you are using MediaRecorder, release it first
        releaseCamera();              // release the camera immediately on pause event
    }

    private void initViews() {
        mLayCameraPreview = findViewById(R.id.act_recordvideo_camera_preview);
        mBtnRecord = findViewById(R.id.act_recordvideo_btn_record);
        mTxtRecordTime = findViewById(R.id.act_recordvideo_txt_recordtime);
        mLayRecordTime = findViewById(R.id.act_recordvideo_lay_recordtime);
        mImgRecRed = findViewById(R.id.act_recordvideo_img_recred);

        mBtnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button toggles: a tap while idle prepares and starts recording, a tap
                // while recording stops and returns the file.
                if (!mIsRecording) {
                    if (prepareMediaRecorder()) {
                        mMediaRecorder.start();
                        showLayRecordTime(true);
                        Animation animation = AnimationUtils.loadAnimation(VideoRecordActivity.this, R.anim.beat);
                        mImgRecRed.startAnimation(animation);
                        mBtnRecord.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
                        mIsRecording = true;
                        // inicia contagem do tempo maximo de gravacao
                        mRecordingTimerHandler.postDelayed(mRecordingTimerRunnable, 1000);
                    } else {
                        releaseMediaRecorder();
                        finishError();
                    }
                } else {
                    stopRecording();
                    finishSuccess();
                }
            }
        });
    }

    /**
     * Order matters: cancel the timer, stop the recorder, release it, relock the camera, then
     * reset the UI; MediaRecorder.stop throws RuntimeException when no valid data was captured,
     * such as right after start.
     */
    private void stopRecording() {
        if (mIsRecording) {
            stopHandler();
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                // No usable video was written, so the screen finishes as cancelled.
                e.printStackTrace();
                mFileName = null;
            }
            releaseMediaRecorder();
            mCamera.lock();
            mIsRecording = false;
            mRecordingTime = 0;
            showLayRecordTime(false);
            mBtnRecord.setImageDrawable(getResources().getDrawable(R.drawable.ic_videocam));
        }
    }

    /**
     * Does nothing when no recorder exists, so onPause and the error paths can call it repeatedly;
     * the camera is locked back for the preview's use.
     */
    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();   // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
            if (mCamera != null) {
                mCamera.lock();           // lock camera for later use
            }
        }
    }

    private void showLayRecordTime(boolean status) {
        if (status) {
            mLayRecordTime.setVisibility(View.VISIBLE);
        } else {
            mLayRecordTime.setVisibility(View.GONE);
        }
    }

    /**
     * Returns early, leaving the previous preview untouched, when the camera cannot be opened.
     */
    private void startCamera() {
        // Create an instance of Camera
        mCamera = getCameraInstance();
        // camera unavailable: getCameraInstance already finished the activity
        if (mCamera == null) {
            return;
        }
        // Rotates the preview image by 90 degrees for the portrait layout.
        mCamera.setDisplayOrientation(90);
        // Create our Preview view and set it as the content of our activity.
        mPreview = new CameraPreview(this, mCamera);
        mLayCameraPreview.addView(mPreview);
    }

    /**
     * Calls follow the order MediaRecorder requires: camera, sources, output format, then size,
     * encoders, duration, file, preview surface, prepare; returns false with the recorder already
     * released when no file exists or prepare fails.
     */
    private boolean prepareMediaRecorder() {
        mMediaRecorder = new MediaRecorder();

        // MediaRecorder can only use an unlocked camera; releaseMediaRecorder locks it again.
        mCamera.unlock();
        mMediaRecorder.setCamera(mCamera);

        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        mMediaRecorder.setVideoSize(320, 240);

        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
        // 10000 ms caps the clip at 10 seconds; reaching it triggers mOnInfoListener.
        mMediaRecorder.setMaxDuration(10000);

        // Step 4: Set output file
        String videoFile = createVideoFile();
        if (videoFile == null) {
            releaseMediaRecorder();
            return false;
        }
        mMediaRecorder.setOutputFile(videoFile);
        // Step 5: Set the preview output
        mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());
        mMediaRecorder.setOnInfoListener(mOnInfoListener);

        // Step 6: Prepare configured MediaRecorder
        try {
            mMediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            releaseMediaRecorder();
            return false;
        }
        return true;
    }

    /**
     * Creates an empty .mp4 in the app's external movies directory, named from the device id and a
     * yyyyMMdd_HHmmss timestamp, with createTempFile inserting a random number before the suffix;
     * on failure the activity finishes as cancelled and null is returned.
     */
    private String createVideoFile() {

        String imageFileName = RenvaTroApplication.getAppContext().getDeviceId_2() + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", new Locale("en_US")).format(new Date());
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        File image = null;
        try {
            image = File.createTempFile(imageFileName, ".mp4", storageDir);
        } catch (IOException e) {
            e.printStackTrace();
            finishError();
            return null;
        }
        mFileName = image.getAbsolutePath();

        return mFileName;
    }

    /**
     * Camera.open with no argument opens the first back-facing camera and returns null if there is
     * none; an exception finishes the activity as cancelled.
     */
    public Camera getCameraInstance() {
        Camera camera = null;
        try {
            camera = Camera.open();
        } catch (Exception e) {
            finishError();
        }
        return camera;
    }

    /**
     * Nulling mCamera is what onResume checks to decide whether to reopen the camera.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }

    /**
     * Reaching the 10-second cap is handled like a second tap on the button.
     */
    MediaRecorder.OnInfoListener mOnInfoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                stopRecording();
                finishSuccess();
            }
        }
    };


    @Override
    protected void onDestroy() {
        // Removes any pending timer tick so it cannot update the label after destruction.
        stopHandler();
        super.onDestroy();
    }

    /**
     * Label shows only seconds: 7 becomes "00:07", 12 becomes "00:12"; the runnable reschedules
     * itself until stopHandler removes it.
     */
    private Runnable mRecordingTimerRunnable = new Runnable() {
        @Override
        public void run() {
            mRecordingTime++;
            final long minutes = mRecordingTime / 60;
            final long seconds = mRecordingTime % 60;

            mTxtRecordTime.setText(String.format("00:%s", seconds > 9 ? seconds : "0" + seconds));
            mRecordingTimerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * A null path, left by a failed stop, is reported as cancelled rather than returning an empty
     * result.
     */
    private void finishSuccess() {
        if (mFileName == null) {
            finishError();
            return;
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_VIDEO_PATH, mFileName);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void finishError() {
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * A null token removes every pending callback and message on this handler, which cancels the
     * timer.
     */
    public void stopHandler() {
        mRecordingTimerHandler.removeCallbacksAndMessages(null);
    }

}
