/*
 * Shows a camera preview that starts recording by itself and reports outcomes to the host activity
 * through OnVideoFragmentListener. newInstance stores the output path in the arguments;
 * onCreateView opens the back camera, or the only camera, and onStart adds a CameraPreview plus a
 * surface callback. Once the surface reports its size, the callback restarts the preview and calls
 * startRecording, which writes a 320x240 MPEG-4 with H.264 video and AAC audio to that path,
 * capped at 10 seconds. Reaching the cap only notifies the listener; stopRecording reports
 * complete or cancelled by elapsed seconds, and onPause releases recorder and camera and removes
 * the fragment.
 */
package com.renvatro.android.vigicontrol.features.videorecord;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.features.view.CameraPreview;

import java.io.IOException;

public class VideoRecordFragment extends Fragment implements MediaRecorder.OnInfoListener {
    private static final String TAG = "@-VideoRecordFragment";
    private static final int PREVIEW_SIZE_MAX_WIDTH = 1080;
    private static final int PICTURE_SIZE_MAX_WIDTH = 1280;
    private static final String EXTRA_VIDEO_PATH = "VIDEOPATH";
    private static final String EXTRA_CAMERA_FRONT = "CAMERA_FRONT";
    /**
     * Maps display rotation to the degrees used for both the file's orientation hint and the
     * preview: rotation 0 gives 90, 90 gives 0, 180 gives 270, 270 gives 180.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Host activity cast in onAttach and nulled in onDetach, so every callback site checks it for
     * null first.
     */
    private OnVideoFragmentListener mListener;

    /**
     * True only between a successful start and stopRecording; it keeps later surfaceChanged calls
     * from starting a second recording.
     */
    boolean mIsRecording = false;

    private MediaRecorder mMediaRecorder;
    private Camera mCamera;
    private CameraPreview mPreview;
    private FrameLayout mLayCameraPreview;
    private RelativeLayout mLayTimer;
    private TextView mLabelTime;
    private ImageView mImgRecord;
    private Context mContext;
    /**
     * Output file path read from the arguments; stays null when none were given.
     */
    private String mPath;

    private Handler mRecordingTimerHandler;
    /**
     * Whole seconds counted by the timer; stopRecording reports cancel instead of complete while
     * it is below 1.
     */
    private int mRecordingTime = 0;

    private int previewW = 0;
    private int previewH = 0;


    /**
     * Packs the options into an argument Bundle so the framework can recreate the fragment with
     * them.
     */
    public static VideoRecordFragment newInstance(String videoPath, boolean useFrontCamera) {
        VideoRecordFragment fragment = new VideoRecordFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_VIDEO_PATH, videoPath);
        args.putBoolean(EXTRA_CAMERA_FRONT, useFrontCamera);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor.
     */
    public VideoRecordFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        try {
            // The host activity must implement the listener; otherwise attaching fails with a
            // RuntimeException naming the context.
            mListener = (OnVideoFragmentListener) context;
        } catch (ClassCastException e) {
            throw new RuntimeException(context.toString() + " must implement OnVideoFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mPath = getArguments().getString(EXTRA_VIDEO_PATH);
        }

        releaseCamera();
        mRecordingTimerHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_record, container, false);

        Log.d(TAG, "container width = " + container.getWidth() + " container height = " + container.getHeight());

        mLayCameraPreview = (FrameLayout) view.findViewById(R.id.fra_videorecord_camera_preview);
        mLayCameraPreview.setVisibility(View.VISIBLE);
        // The camera is opened here, before onStart, so startCamera finds it; a null result makes
        // startCamera report onVideoRecordError.
        mCamera = getCameraInstance();
        previewW = container.getWidth();
        previewH = container.getHeight();


        mLabelTime = (TextView) view.findViewById(R.id.label_time);
        mImgRecord = (ImageView) view.findViewById(R.id.record_icon);

        mLayTimer = (RelativeLayout) view.findViewById(R.id.fra_videorecord_lay_timer);

        return view;
    }

    @Override
    public void onStart() {
        startCamera();
        super.onStart();
    }

    /**
     * Synchronized with releaseCamera so the two never run at once on mCamera; with no camera it
     * only reports an error.
     */
    private synchronized void startCamera() {
        if (mCamera != null) {
            mCamera.setDisplayOrientation(90);
            // Create our Preview view and set it as the content of our
            // activity.
            mPreview = new CameraPreview(mContext, mCamera);
            mLayCameraPreview.addView(mPreview);

            // The surface callback drives recording: surfaceCreated attaches the preview, and
            // surfaceChanged restarts it and starts recording the first time.
            mPreview.getHolder().addCallback(new SurfaceHolder.Callback() {

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    try {
                        mCamera.setPreviewDisplay(holder);
                        mCamera.startPreview();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "Error setting camera preview: " + e.getMessage());
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
                    // If your preview can change or rotate, take care of those events here.
                    // Make sure to stop the preview before resizing or reformatting it.

                    if (holder.getSurface() == null) {
                        // preview surface does not exist
                        return;
                    }

                    // stop preview before making changes
                    try {
                        mCamera.stopPreview();
                    } catch (Exception e) {
                        // ignore: tried to stop a non-existent preview
                    }

                    // start preview with new settings
                    try {
                        mCamera.setPreviewDisplay(holder);
                        mCamera.startPreview();

                        // recording starts as soon as the preview is running
                        if (!mIsRecording) {
                            // startRecording catches its own failures and reports
                            // onVideoRecordError.
                            startRecording();
                        }

                    } catch (Exception e) {
                        Log.d(TAG, "Error starting camera preview: " + e.getMessage());
                        if (mListener != null)
                            mListener.onVideoRecordError();
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                }
            });

        } else if (mListener != null) {
            mListener.onVideoRecordError();
        }
    }

    /**
     * Returns null silently when findCamera finds no match, and null after onVideoRecordError when
     * opening throws; the listener is already set because onAttach runs before onCreateView.
     */
    public Camera getCameraInstance() {
        // get Camera instance
        Camera c = null;
        try {
            int cameraIndex = findCamera(false); // back camera
            if (cameraIndex >= 0) {
                c = Camera.open(cameraIndex); // attempt to get a Camera instance
            }
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
            if (mListener != null)
                mListener.onVideoRecordError();
        }
        return c; // returns null if camera is unavailable
    }

    @Override
    public void onDetach() {
        // Cleared so late recorder or surface events skip the callbacks.
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Cancels pending timer ticks before the label they update is torn down.
        stopTimerHandler();
        super.onDestroyView();
    }

    /**
     * Returns the first matching index, or -1 when none match or no camera exists. Example: with
     * two cameras, front at 0 and back at 1, and front false, index 0 fails all three tests and
     * index 1 matches back, returning 1.
     */
    private int findCamera(boolean front) {
        int cameraId = -1;
        // Search for the back facing camera
        // get the number of cameras
        int numberOfCameras = Camera.getNumberOfCameras();
        // for every camera check
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && !front) {
                cameraId = i;
                break;
            }

            // On a device with a single camera, that camera is taken whatever its facing.
            if (numberOfCameras == 1) {
                cameraId = i;
                break;
            }

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && front) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    /**
     * The recorder is released before the camera because it holds the unlocked camera; the
     * fragment then removes itself through a new transaction.
     */
    @Override
    public void onPause() {
        super.onPause();
        releaseMediaRecorder();
        releaseCamera();        // release the camera immediately on pause event

        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
    }

    public void showLayRecordTime(boolean show) {
        if (show) {
            mLayTimer.setVisibility(View.VISIBLE);
        } else {
            mLayTimer.setVisibility(View.GONE);
        }
    }

    /**
     * Any failure, returned or thrown, releases the recorder and reports onVideoRecordError; on
     * success it shows the timer, pulses the icon and schedules the first tick after one second.
     */
    public void startRecording() {
        try {
            if (prepareMediaRecorder()) {
                mMediaRecorder.start();
                showLayRecordTime(true);
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.beat);
                mImgRecord.startAnimation(animation);
                mIsRecording = true;
                mRecordingTimerHandler.postDelayed(mRecordingTimerRunnable, 1000);
            } else {
                releaseMediaRecorder();
                if (mListener != null)
                    mListener.onVideoRecordError();
            }
        } catch (Exception ex) {
            releaseMediaRecorder();
            if (mListener != null)
                mListener.onVideoRecordError();
        }
    }

    /**
     * When idle, only onVideoCancelBeforeStart is sent; when recording, the recorder is stopped
     * and released and the camera relocked before the listener is told the outcome.
     */
    public void stopRecording() {

        if (mIsRecording) {
            stopTimerHandler();
            try {
                mMediaRecorder.stop();  // stop the recording
            } catch (Exception e) {
                if (mListener != null)
                    mListener.onVideoCancelBeforeStart();
            }
            releaseMediaRecorder(); // release the MediaRecorder object
            mCamera.lock();         // take camera access back from MediaRecorder
            mIsRecording = false;
            showLayRecordTime(false);
            if (mListener != null) {
                // Example: stopped after 0.8 s, no tick has run and mRecordingTime is 0, so cancel
                // is reported; after 1.2 s it is 1, so complete is reported.
                if(mRecordingTime >= 1) {
                    mListener.onVideoRecordComplete();
                }else {
                    mListener.onVideoCancelBeforeStart();
                }
            }

            mRecordingTime = 0;

        } else {
            if (mListener != null)
                mListener.onVideoCancelBeforeStart();
        }
    }

    /**
     * Assumes mCamera is still open whenever a recorder exists, since it relocks the camera.
     */
    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();   // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
            mCamera.lock();           // lock camera for later use
        }
    }

    /**
     * Returns false without creating a recorder when there is no camera. The current display
     * rotation selects one angle from ORIENTATIONS, for example rotation 0 gives 90, used both as
     * the file's orientation hint and as the preview orientation.
     */
    private boolean prepareMediaRecorder() {
        if (mCamera != null) {
            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int rotation = display.getRotation();

            mMediaRecorder = new MediaRecorder();

            int sensorOrientation = ORIENTATIONS.get(rotation);
            try {
                // The preview is stopped while its orientation changes; a failure here is only
                // logged.
                mCamera.stopPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mMediaRecorder.setOrientationHint(sensorOrientation);
            mCamera.setDisplayOrientation(sensorOrientation);
            mCamera.startPreview();

            // Step 1: Unlock and set camera to MediaRecorder
            mCamera.unlock();
            mMediaRecorder.setCamera(mCamera);

            // Step 2: Set sources
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            // Set output file format
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            mMediaRecorder.setVideoSize(320, 240);

            // Set the audio encoder
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);


            // Set video encoder

            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // 10000 ms caps the clip at 10 seconds; onInfo receives the event.
            mMediaRecorder.setMaxDuration(10000);

            // Step 4: Set output file
            mMediaRecorder.setOutputFile(mPath);
            // Step 5: Set the preview output
            mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());
            // The fragment itself receives recorder info events.
            mMediaRecorder.setOnInfoListener(this);
            // Step 6: Prepare configured MediaRecorder
            try {
                mMediaRecorder.prepare();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                releaseMediaRecorder();
                return false;
            }
        }
        return false;
    }

    /**
     * Nulling mCamera makes a later startCamera report an error instead of using a released
     * camera.
     */
    private synchronized void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release(); // release the camera for other applications
            mCamera = null;
        }
    }

    /**
     * Only the max-duration event is handled, by notifying onVideoTimeComplete without calling
     * stopRecording; a NullPointerException from the listener becomes onVideoRecordError.
     */
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            try {
                if (mListener != null)
                    mListener.onVideoTimeComplete();
            } catch (NullPointerException npe) {
                if (mListener != null)
                    mListener.onVideoRecordError();
            }
        }
    }

    /**
     * Label shows only seconds: 5 becomes "00:05" and 42 becomes "00:42"; the runnable reschedules
     * itself until stopTimerHandler removes it.
     */
    private Runnable mRecordingTimerRunnable = new Runnable() {
        @Override
        public void run() {
            mRecordingTime++;
            final long seconds = mRecordingTime % 60;

            mLabelTime.setText(String.format("00:%s", seconds > 9 ? seconds : "0" + seconds));
            mRecordingTimerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * A null token removes every pending tick and message on this handler.
     */
    public void stopTimerHandler() {
        mRecordingTimerHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Complete follows at least one second recorded; cancel covers no recording, too short a
     * recording or a failed stop; error covers camera or recorder failures; time complete marks
     * the 10-second cap.
     */
    public interface OnVideoFragmentListener {
        void onVideoRecordComplete();

        void onVideoCancelBeforeStart();

        void onVideoRecordError();

        void onVideoTimeComplete();
    }
}
