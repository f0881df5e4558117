/*
 * Screen for composing and sending a report about an alarm. It reads the alarm's code, title and
 * optional icon from the launching intent and shows a map centred on the last saved location. It
 * offers photo, gallery, hold-to-record voice and hold-to-record video attachments, plus a
 * free-text message. Every user action is forwarded to a RoundReportPresenter, which owns the
 * report and calls back through the view contract and the location and video-fragment callbacks to
 * change button states, overlays and snackbars. Those callbacks switch on plain integer status
 * codes, and the presenter is detached in onDestroy.
 */
package com.renvatro.android.vigicontrol.features.roundreport;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity;
import com.renvatro.android.vigicontrol.features.videorecord.VideoRecordFragment;
import com.renvatro.android.vigicontrol.helper.location.LocationTimeWrapper;
import com.renvatro.android.vigicontrol.helper.locationold.CustomLocationManager;
import com.renvatro.android.vigicontrol.helper.locationold.LocationManagerDelegate;
import com.renvatro.android.vigicontrol.helper.map.MapWrapper;
import com.renvatro.android.vigicontrol.helper.picture.PictureWrapper;
import com.renvatro.android.vigicontrol.networking.glide.GlideApp;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;
import com.renvatro.android.vigicontrol.utils.ReverseGeocoder;
import com.renvatro.android.vigicontrol.utils.ReverseGeocoderListener;

import org.osmdroid.views.MapView;

public class RoundReportActivityExtras extends RenvaTroActivity implements RoundReportViewContract, LocationManagerDelegate, ReverseGeocoderListener, VideoRecordFragment.OnVideoFragmentListener {

    /**
     * Log tag built from the class name, giving "@-RoundReportActivityExtras".
     */
    private static final String TAG = "@-" + RoundReportActivityExtras.class.getSimpleName();

    /**
     * Keys read in onCreate: title, alarm, code and cancel code are cast to String, the alarm flag
     * is read as a boolean defaulting to true, and the icon path only when its key is present.
     */
    public final static String EXTRA_TITLE = "title";
    public final static String EXTRA_ICON_PATH = "imagePath";
    public final static String EXTRA_IS_ALARM = "extra_is_alarm";
    public final static String EXTRA_ALARM = "alarm";
    public final static String EXTRA_CODE = "code";
    public final static String EXTRA_CANCEL_CODE = "cancelCode";

    private boolean isSatelliteView = false;

    private RelativeLayout mViewLoadingLocation;
    private RelativeLayout mViewErrorLocation;
    private ImageView mImgIconSendStatus;

    private Button mBtnSend;
    private String mCancelCode;
    private TextView mAlarmNameLabel;
    private ImageView iconAlarm;

    private View mBtnCamera;
    private View mBtnRecordVoice;
    private View mBtnGallery;
    private View mBtnRecordVideo;

    private FrameLayout mFrameVideoPreview;
    private TextView mTxtRecordingDuration;

    private View mLayRecording;
    private MapView mMapView;
    private RelativeLayout mMapBorder;
    private String code;
    private String alarm;

    private VideoRecordFragment mVideoRecordFragment;
    private String mVideoPath;
    private String mIconPath = null;
    private String mTitle = "";
    private Boolean isAlarm = true;
    EditText message;
    private View messageContent;

    /**
     * Captured from the application once per screen creation, right before the application's
     * packet sequence is reset.
     */
    private int packetid;

    private RoundReportPresenter mPresenter;
    private MapWrapper mMapWrapper;
    private Snackbar mSnackbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Requires the launching intent to carry an extras bundle; each value is cast to String,
        // so a non-String value under one of these keys throws ClassCastException.
        code = (String) getIntent().getExtras().get(EXTRA_CODE);
        mCancelCode = (String) getIntent().getExtras().get(EXTRA_CANCEL_CODE);
        alarm = (String) getIntent().getExtras().get(EXTRA_ALARM);
        mTitle = (String) getIntent().getExtras().get(EXTRA_TITLE);
        isAlarm = getIntent().getExtras().getBoolean(EXTRA_IS_ALARM, true);

        // The layout must be inflated before findAndInitViews, and the extras must be read first
        // because view setup uses mTitle, mIconPath and isAlarm.
        setContentView(R.layout.activity_alarms_map_extra);

        if(getIntent().getExtras().containsKey(EXTRA_ICON_PATH))
            mIconPath = (String) getIntent().getExtras().get(EXTRA_ICON_PATH);

        packetid = RenvaTroApplication.getAppContext().getPacketid();
        RenvaTroApplication.getAppContext().resetPacketSeq();
        findAndInitViews();
        attachEvents();
        // The presenter is built after the listeners are attached; this works because the
        // listeners only use mPresenter when an event fires, after onCreate has returned. The
        // activity itself serves as view, location wrapper and voice-record host.
        mPresenter = new RoundReportPresenter(new PictureWrapper(this), code, alarm);
        mPresenter.takeView(this);
        mPresenter.setLocationWrapper(this);
        mPresenter.setVoiceRecord(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // osmdroid's MapView needs the host's onResume and onPause forwarded to it.
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();

    }

    @Override
    protected void findAndInitViews() {
        setBackgroundImage();
        mMapView = (MapView) this.findViewById(R.id.act_alarmmap_mapview);
        mBtnCamera = findViewById(R.id.act_alarmmap_btn_camera);
        mBtnRecordVoice = findViewById(R.id.act_alarmmap_btn_voice_record);
        mBtnGallery = findViewById(R.id.act_alarmmap_btn_photo_gallery);
        mBtnRecordVideo = findViewById(R.id.act_alarmmap_btn_video);
        mBtnSend = (Button) this.findViewById(R.id.act_alarmmap_btn_cancel);
        mImgIconSendStatus = (ImageView) this.findViewById(R.id.act_alarmmap_icon_sendstatus);
        mViewLoadingLocation = (RelativeLayout) this.findViewById(R.id.view_loading_text);
        mViewErrorLocation = (RelativeLayout) this.findViewById(R.id.act_alarmmap_view_error_location);
        mFrameVideoPreview = (FrameLayout) this.findViewById(R.id.act_roundmap_frame_video_preview);
        mLayRecording = this.findViewById(R.id.act_alarmmap_lay_recording);
        mTxtRecordingDuration = (TextView) this.findViewById(R.id.act_alarmmap_txt_voice_recording);
        mMapBorder = (RelativeLayout) this.findViewById(R.id.act_alarmmap_map_border);
        iconAlarm = (ImageView) this.findViewById(R.id.iconAlarm);
        mAlarmNameLabel = (TextView) this.findViewById(R.id.alarmNameLabel);
        message = (EditText) this.findViewById(R.id.editTextMessage);
        messageContent = this.findViewById(R.id.messageLayout);

        ((TextView)findViewById(R.id.view_loading_text_txt)).setText(R.string.getting_location);

        // MAPVIEW SETTINGS FOR OSMDROID LIBRARY
        mMapWrapper = new MapWrapper(RoundReportActivityExtras.this, mMapView);
        mMapWrapper.defaultSetupMapView();
        // Starts on the last location stored in shared preferences, until a fresh fix is drawn by
        // status 512.
        mMapWrapper.centerMap(SharedPreferencesRepository.getLatitudeLastLocation(), SharedPreferencesRepository.getLongitudeLastLocation());

        // HIDING GALLERY BTN WHEN CARRETE IS 0 FOR ALARMS
        if(RenvaTroApplication.getAppContext().getCarreteHabilitado() == 0 && isAlarm) {
            mBtnGallery.setVisibility(View.GONE);
        }

        // The loading overlay stays up until locationManagerFinshedWithCoords or status 511 or 512
        // hides it.
        showLoadingLocation(true);

        if (mTitle != null) {
            mAlarmNameLabel.setText(mTitle);
        }
        // When an icon path exists, the label shows the alarm extra instead, overriding the title
        // set just above.
        if(mIconPath != null) {
            GlideApp.with(this).load(mIconPath).into(iconAlarm);
            mAlarmNameLabel.setText(alarm);
        }
    }

    /**
     * Link views with events.
     */
    private void attachEvents() {
        attachBtnRecordVideoEvent();
        mBtnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    mPresenter.checkPermissionsAndTakePicture();
                } catch (Exception e) {
                    e.printStackTrace();
                    showGenericError();
                }
            }
        });

        message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit pushes the whole current text, so the presenter always holds the
                // latest message rather than a diff.
                mPresenter.setMessage(message.getText().toString());
            }
        });

        mBtnRecordVoice.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the button is disabled the touch is consumed, so no recording can start;
                // status 510 re-enables it.
                if (!mBtnRecordVoice.isEnabled())
                    return true;

                Vibrator vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    // Release, cancel or moving outside all end the recording; returning false
                    // leaves these events unconsumed.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_CANCEL: {
                        userFinishedRecording();
                    }
                    return false;
                    case MotionEvent.ACTION_DOWN: {
                        // A 200 ms vibration confirms the press before recording starts.
                        vibe.vibrate(200);
                        v.setPressed(true);
                        // Resets the counter so the label first reads "0:00".
                        recordingTime = 0;
                        showRecordingTime();
                        mLayRecording.setVisibility(View.VISIBLE);
                        // Send stays disabled during recording; statuses 501 to 504 in
                        // sendViewStatus enable it again.
                        mBtnSend.setEnabled(false);
                        mPresenter.startRecordingVoiceMessage(RoundReportActivityExtras.this);
                    }
                    break;
                }
                return true;
            }
        });

        mBtnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.checkPermissionsAndChoosePhotoFromGallary();
            }
        });

        mBtnSend.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Vibrator vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // A 500 ms vibration confirms the long press; whether anything is sent is decided
                // by the presenter's checks.
                vibe.vibrate(500);

                mPresenter.checkBtnReportAndSend(RoundReportActivityExtras.this);
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
    }

    /**
     * Clears the pressed look and hides the recording overlay before the presenter finishes the
     * voice message.
     */
    private void userFinishedRecording() {
        mBtnRecordVoice.setPressed(false);
        mLayRecording.setVisibility(View.GONE);
        mPresenter.finishRecordingVoiceMessage(this);
    }

    /**
     * Seconds counter for the recording label; it is only reset here, and later durations arrive
     * already formatted through status 509.
     */
    long recordingTime;

    private void showRecordingTime() {
        // Splits seconds into m:ss, padding single-digit seconds with a zero; 75 gives "1:15" and
        // 5 gives "0:05".
        long minutes = recordingTime / 60;
        long seconds = recordingTime % 60;
        String secStr = seconds > 9 ? String.valueOf(seconds) : "0" + seconds;
        mTxtRecordingDuration.setText(getResources().getString(R.string.recording) + " " + minutes + ":" + secStr);
    }

    public void attachBtnRecordVideoEvent() {
        mBtnRecordVideo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Vibrator vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_CANCEL: {
                        // Video status 101 is set by setVideoFragment and 100 by
                        // removeVideoFragment. Stopping only at 101 and starting only at 100 means
                        // a second press during a recording, or a release with nothing recording,
                        // does nothing.
                        if (mPresenter.getVideoStatus() == 101)
                            mPresenter.stopVideoRecording();
                    }
                    return false;
                    case MotionEvent.ACTION_DOWN: {
                        if (mPresenter.getVideoStatus() == 100)
                            mPresenter.startVideoRecording(RoundReportActivityExtras.this);
                    }
                    break;
                }
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Detaches before super so presenter callbacks no longer reach a destroyed view.
        mPresenter.dropView();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picture and gallery results are handled by the presenter, which started those requests.
        mPresenter.onActivityResult(RoundReportActivityExtras.this, requestCode, resultCode, data);
    }

    @Override
    public void changeIconSendStatus(int drawable) {
        mImgIconSendStatus.setImageResource(drawable);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission outcomes go to the presenter, which requested them.
        mPresenter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void showUploadingSnackbar(int stage, int msg, int duration) {
        switch (stage) {
            // The third argument is used as the action label's string resource; its listener does
            // nothing, so tapping it only dismisses the bar.
            case 507:
                showSnackbarLong(msg, duration, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // nothing to do
                    }
                });
                break;
            case 506:
                // The action opens this app's system settings page in a new task, so the user can
                // grant the denied permission there.
                showSnackbarPermission();
                break;
            case 508:
                // Only this stage keeps a reference, so hideUploadingSnackbar can dismiss this bar
                // and no other.
                mSnackbar = Snackbar
                        .make(findViewById(android.R.id.content), getString(msg), Snackbar.LENGTH_LONG);
                mSnackbar.show();
                break;
        }
    }

    private void showSnackbarPermission() {
        showSnackbarLong(R.string.permission_denied_explanation, R.string.settings, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    private void showSnackbarLong(int msgRes, int actionRes, View.OnClickListener listener) {
        Snackbar.make(findViewById(android.R.id.content), getResources().getString(msgRes), Snackbar.LENGTH_LONG)
                .setAction(getString(actionRes), listener).show();
    }


    @Override
    public void hideUploadingSnackbar() {
        // The reference is dismissed and cleared only while the bar is still showing.
        if (mSnackbar != null) {
            if (mSnackbar.isShown()) {
                mSnackbar.dismiss();
                mSnackbar = null;
            }
        }
    }

    @Override
    public void showToast(int msg) {
        Toast.makeText(this, getResources().getString(msg), Toast.LENGTH_LONG).show();
    }

    @Override
    public void showLoading() {
        super.showLoading();
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void showLoader(boolean isEnabled) {
        // Routes the presenter's loader flag to the base activity's loading overlay.
        if (isEnabled) {
            showLoading();
        } else {
            hideLoading();
        }
    }

    @Override
    public void sendViewStatus(int viewStatus, String value) {
        switch (viewStatus) {
            case 501:
            case 502:
            case 503:
            case 504:
                // Any of these four statuses re-enables the send button disabled at recording
                // start or by status 511.
                mBtnSend.setEnabled(true);
                break;
            case 505:
                String error = getResources().getString(R.string.address_aprox);
                break;
            case 509:
                // The value arrives already formatted, so it is appended to the label unchanged.
                String duration = getResources().getString(R.string.recording) + " " + value;
                mTxtRecordingDuration.setText(duration);
                break;
            case 510:
                mBtnRecordVoice.setEnabled(true);
                mBtnRecordVoice.setClickable(true);
                break;
            case 511:
                // Status 511 shows an address error, blocks sending and ends the loading overlay.
                showToast(R.string.address_error);
                mBtnSend.setEnabled(false);
                showLoadingLocation(false);
                break;
            case 512:
                // Status 512 ends loading and draws the accuracy area around the presenter's
                // current location.
                showLoadingLocation(false);
                mMapWrapper.drawLocationAccuracy(mPresenter.getMyLocation());
                break;
        }
    }


    @Override
    public void locationManagerFinshedWithCoords(CustomLocationManager manager, Double latitude, Double longitude, float accuracy, String source) {
        // The error overlay is shown when the source is "OFF" or either coordinate is exactly 0.
        // For example, (0.0, 2.17) counts as no fix, and any other result hides the overlay.
        showLoadingLocation(false);
        boolean hideError = true;
        if (source.contentEquals("OFF")) hideError = false;
        if (latitude == 0 || longitude == 0) hideError = false;
        if (hideError) {
            showLoadingLocation(false);
            showErrorLocation(false);
        } else {
            showErrorLocation(false);
            showErrorLocation(true);
        }
    }

    @Override
    public void onReverseGeocoderAsyncTaskFinished(String result) {
        String error = getResources().getString(R.string.address_aprox);

        // With a listener set, the results "N/A1" or "N/A2" flag that the address needs more
        // precision and leave location updates running. Any other result, or no listener, stops
        // the updates.
        if (directionsTask.getListener() != null) {
            if (result.equals("N/A1") ||
                    result.equals("N/A2")) {
                addressNeedMorePrecision = true;
            } else {
                mLocationTimeWrapper.stopLocationUpdates();
            }
        } else {
            mLocationTimeWrapper.stopLocationUpdates();
        }

    }

    /**
     * Starts true, so the address is treated as imprecise until a usable geocoder result arrives.
     */
    protected boolean addressNeedMorePrecision = true;
    ReverseGeocoder directionsTask;
    LocationTimeWrapper mLocationTimeWrapper;

    @Override
    public void setVideoFragment(String videoPath) {
        mFrameVideoPreview.setVisibility(View.VISIBLE);
        // Replacing rather than adding keeps at most one preview fragment in the frame. Status 101
        // then lets a button release stop the recording.
        mVideoRecordFragment = VideoRecordFragment.newInstance(videoPath, false);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.act_roundmap_frame_video_preview, mVideoRecordFragment)
                .commit();
        mPresenter.setVideoStatus(101);
    }

    @Override
    public void removeVideoFragment() {
        mFrameVideoPreview.setVisibility(View.GONE);
        // Does nothing when no fragment exists. If stopping or committing throws
        // IllegalStateException, it is logged and the fragment reference is kept.
        if (mVideoRecordFragment != null) {
            try {
                mVideoRecordFragment.stopRecording();
                mPresenter.setVideoStatus(100);
                getSupportFragmentManager().beginTransaction()
                        .remove(mVideoRecordFragment)
                        .commit();
                mVideoRecordFragment = null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public void showGenericError() {
        Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
    }

    private void showLoadingLocation(boolean show) {
        if (show) {
            mViewLoadingLocation.setVisibility(View.VISIBLE);
        } else {
            mViewLoadingLocation.setVisibility(View.GONE);
        }
    }

    private void showErrorLocation(boolean show) {
        if (show) {
            mViewErrorLocation.setVisibility(View.VISIBLE);
        } else {
            mViewErrorLocation.setVisibility(View.GONE);
        }
    }

    @Override
    public void onVideoRecordComplete() {
        // Completion handling is left to the presenter, which owns the recorded video.
        mPresenter.videoRecordComplete();
    }

    @Override
    public void onVideoRecordError() {
        // An error and reaching the time limit both stop recording through the presenter; unlike a
        // button release, they do not check the video status first.
        showToast(R.string.video_recording_error_android);
        mPresenter.stopVideoRecording();
    }

    @Override
    public void onVideoTimeComplete() {
        mPresenter.stopVideoRecording();
    }

    @Override
    public void onVideoCancelBeforeStart() {
        // Shown when the record button is released before recording actually began, prompting the
        // user to keep holding it.
        Toast.makeText(this, R.string.hold_btn_record, Toast.LENGTH_SHORT).show();
    }

}
