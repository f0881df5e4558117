/*
 * Runs the screen shown while an alarm, or a non-alarm event when the is-alarm extra is false, is
 * active: it reads the alarm name, codes, title and icon path from the intent extras, picks a
 * layout and sets up an events queue and a files queue on SendPacketService for
 * AlarmsMapPresenter. Location callbacks keep four position strings current, and every event and
 * file sent from here carries them. A broadcast receiver resets them to "0"/"OFF" when both
 * location providers are off. For alarms, a Handler resends the event on a timer. The buttons add
 * a photo, gallery image, voice note, video, text, mail or call, and a long press sends a closing
 * event. onDestroy undoes the receiver, presenter, handler and location setup made in onCreate.
 */
package com.renvatro.android.vigicontrol.features.alarm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity;
import com.renvatro.android.vigicontrol.features.dialogs.CommentDialogFragment;
import com.renvatro.android.vigicontrol.features.dialogs.CustomOneBtnDialogFragment;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.features.videorecord.VideoRecordFragment;
import com.renvatro.android.vigicontrol.helper.FileUtils;
import com.renvatro.android.vigicontrol.helper.VoiceRecorderHelper;
import com.renvatro.android.vigicontrol.helper.location.LocationTimeWrapper;
import com.renvatro.android.vigicontrol.helper.location.MyLocationCallback;
import com.renvatro.android.vigicontrol.helper.map.EsriTileSource;
import com.renvatro.android.vigicontrol.helper.map.MapWrapper;
import com.renvatro.android.vigicontrol.helper.picture.PictureUtils;
import com.renvatro.android.vigicontrol.helper.picture.PictureWrapper;
import com.renvatro.android.vigicontrol.service.connectivity.impl.JsonPostFileSender;
import com.renvatro.android.vigicontrol.service.connectivity.impl.JsonPostPacketSender;
import com.renvatro.android.vigicontrol.service.connectivity.impl.SendPacketService;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;
import com.renvatro.android.vigicontrol.utils.AppParams;
import com.renvatro.android.vigicontrol.utils.ToolBox;

import java.io.File;
import java.io.IOException;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.views.MapView;

/**
 * The view side of the alarm screen for AlarmsMapPresenter. It also receives the comment dialog's
 * text, the one-button dialog's click and the video fragment's recording callbacks.
 */
public class AlarmsMapActivity extends RenvaTroActivity implements
        AlarmsMapViewContract,
        CommentDialogFragment.OnCommentListener,
        CustomOneBtnDialogFragment.OnBtnListener,
        VideoRecordFragment.OnVideoFragmentListener {

    /**
     * 15 000 ms. It is the interval given to LocationTimeWrapper and also the delay before the
     * first periodic send after the first location fix.
     */
    private static final long LOCATION_UPDATE_INTERVAL = 1000 * 15;
    /**
     * 20 000 ms between the repeated events posted by mSendEventRunnable.
     */
    private static final long SEND_EVENTS_INTERVAL = 1000 * 20;
    /**
     * Intent extra keys read in onCreate. A missing name, code, cancel code or title extra leaves
     * the field null.
     */
    public static final String EXTRA_ALARM = "alarm";
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_CANCEL_CODE = "cancelCode";
    public static final String EXTRA_ICON_PATH = "imagePath";
    public static final String EXTRA_TITLE = "title";
    /**
     * Read with a default of true, so an intent without this extra is treated as an alarm.
     */
    public static final String EXTRA_IS_ALARM = "extra_is_alarm";
    /**
     * Bundle key that keeps the presenter's camera photo path across recreation, so the camera
     * result can still find its file.
     */
    private static final String SAVE_PARAM_PHOTOPATH = "saveParamPhotoPath";
    /**
     * MIME types passed to sendFile for voice notes, photos and videos.
     */
    private static final String CONTENT_TYPE_AUDIO = "audio/3gpp";
    private static final String CONTENT_TYPE_PHOTO = "image/jpeg";
    private static final String CONTENT_TYPE_VIDEO = "video/mp4";
    /**
     * Request codes matched in onActivityResult and onRequestPermissionsResult. The permission
     * results here also use the literal codes 34, 1320 and 200.
     */
    private static final int REQUEST_PICK_PHOTO = 1888;
    private static final int REQUEST_ACTIVIY_VIDEO_RESULT = 350;
    private static final int REQUEST_READ_EXTERNAL_PERMISSION = 1987;
    private AlarmsMapPresenter mPresenter;
    private Snackbar mUploadingSnackbar;
    private Button mBtnSend;
    private View mBtnCamera;
    private View mBtnSendMail;
    private View mBtnCall;
    private View mBtnRecordVideo;
    private FrameLayout mFrameVideoPreview;
    private View mBtnRecordVoice;
    private View mBtnGallery;
    private View mBtnWriteText;
    private View mLayRecording;
    private TextView mTxtRecordingDuration;
    private ImageView mImgIconSendStatus;
    private RelativeLayout mViewLoadingLocation;
    private RelativeLayout mViewErrorLocation;
    private MapView mMapView;
    private ImageButton mBtnChangeMapView;
    /**
     * False means the MAPNIK street tiles are shown. The map-view button flips it.
     */
    private boolean isSatelliteView = false;
    /**
     * Last known position as strings. "0", "0", "0" and "OFF" mean no fix. Every sendEvent and
     * sendFile call reads these four fields.
     */
    private String mStringLatitude = "0";
    private String mStringLongitude = "0";
    private String mStringAccuracy = "0";
    private String mStringPositionSource = "OFF";
    private MapWrapper mMapWrapper;
    private VoiceRecorderHelper mVoiceRecorderHelper;
    private VideoRecordFragment mVideoRecordFragment;
    private Handler mRecordingTimerHandler;
    private Handler mSendEventsHandler;
    /**
     * Seconds counted by mRecordingVoiceTimerRunnable since the current voice recording started.
     * finishRecordingVoiceMessage resets it to 0.
     */
    private int mRecordingTime = 0;
    private String mAlarm;
    private String mCode;
    private String mCancelCode;
    private String mIconPath = null;
    private String mTitle = "";
    /**
     * Path of the file created for the current video, which onVideoRecordComplete uploads.
     */
    private String mVideoPath;
    private static final String TAG = "@-" + AlarmsMapActivity.class.getSimpleName();
    /**
     * Queue ids in SendPacketService for JSON events and for file uploads.
     */
    private long mEventQueueId;
    private long mFilesQueueId;
    private Boolean isAlarm = true;
    private RelativeLayout mMapBorder;
    private ImageView mIconAlarm;
    private TextView mAlarmNameLabel;
    /**
     * Set once the first location fix has triggered an immediate event, so later fixes do not
     * reschedule the periodic sends.
     */
    private boolean mIsFirstLocationSent = false;
    private boolean mIsAlert = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras() is dereferenced without a check, so this screen must be started with extras.
        mCode = (String) getIntent().getExtras().get(EXTRA_CODE);
        mCancelCode = (String) getIntent().getExtras().get(EXTRA_CANCEL_CODE);
        mAlarm = (String) getIntent().getExtras().get(EXTRA_ALARM);
        mTitle = (String) getIntent().getExtras().get(EXTRA_TITLE);
        isAlarm = getIntent().getExtras().getBoolean(EXTRA_IS_ALARM, true);

        // Alarms and non-alarm events use different layouts. Both must contain every view id
        // looked up in findAndInitViews.
        if (isAlarm)
            setContentView(R.layout.activity_alarms_map);
        else
            setContentView(R.layout.activity_alarms_map_extra);

        // A caller can pass an existing events queue under "queueId". Otherwise a new queue
        // posting to REST_EVENTS is created.
        if (getIntent().getExtras().containsKey("queueId")) {
            mEventQueueId = getIntent().getExtras().getLong("queueId");
        } else {
            mEventQueueId = SendPacketService.getInstance().createQueue(
                    new JsonPostPacketSender(AppParams.REST_EVENTS));
        }
        // A new files queue is created for each creation of this activity.
        mFilesQueueId = SendPacketService.getInstance().createQueue(
                new JsonPostFileSender(AppParams.REST_UPLOAD_FILES));
        // mIconPath must be set before findAndInitViews, because that method decides from it
        // whether to load the icon.
        if (getIntent().getExtras().containsKey(EXTRA_ICON_PATH)) {
            mIconPath = (String) getIntent().getExtras().get(EXTRA_ICON_PATH);
        }
        // Views must be found before attachEvents sets listeners on them. findAndInitViews also
        // reads isAlarm, mTitle and mIconPath, so it runs after the extras are read.
        findAndInitViews();
        attachEvents();
        mVoiceRecorderHelper = new VoiceRecorderHelper(this);
        mRecordingTimerHandler = new Handler();
        mSendEventsHandler = new Handler();
        // Passed to LocationTimeWrapper. onLocationResult runs on each fix and refreshes the
        // position strings before drawing.
        MyLocationCallback myLocationCallback = new MyLocationCallback() {
            @Override
            public void onLocationResult(Location location) {
                showLoadingLocation(false);
                startMapBorderAnimation(true);
                double longitude = location.getLongitude();
                double latitude = location.getLatitude();
                // Accuracy is truncated to whole metres when stored, e.g. 12.7 becomes "12".
                float accuracy = location.getAccuracy(); // in meters
                mStringLatitude = Double.toString(latitude);
                mStringLongitude = Double.toString(longitude);
                mStringAccuracy = String.valueOf((int) accuracy);
                mStringPositionSource = location.getProvider();
                Log.d(TAG, "long: " + longitude + " | lat: " + latitude + " | accuracy: " + accuracy + "m");

                // On the first fix of an alarm, and only if a user is present, the event is sent
                // at once. The pending 5 s or 20 s post is then cancelled and replaced by one 15 s
                // post, so only one chain of periodic sends exists. If getUser_2() is null, the
                // flag stays false and the next fix tries again.
                if (!mIsFirstLocationSent && isAlarm) {
                    if (RenvaTroApplication.getAppContext().getUser_2() != null) {
                        mPresenter.sendEvent(mAlarm, mCode, "", "", "", "", mStringLatitude, mStringLongitude, mStringAccuracy, mStringPositionSource, ToolBox.getBatteryLevel(AlarmsMapActivity.this), false);
                        mIsFirstLocationSent = true;
                        mSendEventsHandler.removeCallbacksAndMessages(null);
                        mSendEventsHandler.postDelayed(mSendEventRunnable, LOCATION_UPDATE_INTERVAL);
                    }
                }

                // Draws the fix and its accuracy on the map through MapWrapper.
                mMapWrapper.drawLocationAccuracy(location);
            }

            // A location error and a timeout leave the same state: loading hidden and error view
            // shown.
            @Override
            public void onLocationError() {
                showLoadingLocation(false);
                showErrorLocation(true);
            }

            @Override
            public void onLocationTimeout() {
                showLoadingLocation(false);
                showErrorLocation(true);
            }
        };
        // The presenter receives both queue ids and the cancel code, plus wrappers for the camera
        // and for timed location updates.
        mPresenter = new AlarmsMapPresenter(mFilesQueueId, mEventQueueId, mCancelCode, new PictureWrapper(this),
                new LocationTimeWrapper(this, myLocationCallback, LOCATION_UPDATE_INTERVAL));
        mPresenter.takeView(this);

        // Restores the camera photo path before any activity result for it is handled.
        if (savedInstanceState != null) {
            mPresenter.setCurrentPhotoPath(savedInstanceState.getString(SAVE_PARAM_PHOTOPATH));
        }
        // Starts location updates. If the location permission is granted later, request code 34 in
        // onRequestPermissionsResult calls this again.
        mPresenter.checkPermissionsAndStartLocationUpdates();
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(gpsReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        // For alarms, the first periodic event goes out 5 s after creation even without a fix,
        // carrying the "0"/"OFF" position. After that it repeats every 20 s. Non-alarm events are
        // never sent on a timer.
        if (isAlarm)
            mSendEventsHandler.postDelayed(mSendEventRunnable, 5000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The osmdroid MapView is resumed and paused together with the activity.
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void findAndInitViews() {
        // Base-class setup, done before the views are looked up.
        setBackgroundImage();
        mMapView = (MapView) findViewById(R.id.act_alarmmap_mapview);
        mBtnCamera = findViewById(R.id.act_alarmmap_btn_camera);
        mBtnSendMail = findViewById(R.id.act_alarmmap_btn_sms);
        mBtnCall = findViewById(R.id.act_alarmmap_btn_call);
        mBtnRecordVoice = findViewById(R.id.act_alarmmap_btn_voice_record);
        mBtnGallery = findViewById(R.id.act_alarmmap_btn_photo_gallery);
        mBtnRecordVideo = findViewById(R.id.act_alarmmap_btn_video);
        mBtnWriteText = findViewById(R.id.act_alarmmap_btn_text);
        mBtnSend = (Button) findViewById(R.id.act_alarmmap_btn_cancel);
        mImgIconSendStatus = (ImageView) findViewById(R.id.act_alarmmap_icon_sendstatus);
        mViewLoadingLocation = (RelativeLayout) findViewById(R.id.view_loading_text);
        mViewErrorLocation = (RelativeLayout) findViewById(R.id.act_alarmmap_view_error_location);
        mFrameVideoPreview = (FrameLayout) findViewById(R.id.act_alarmmap_frame_video_preview);
        mLayRecording = findViewById(R.id.act_alarmmap_lay_recording);
        mTxtRecordingDuration = (TextView) findViewById(R.id.act_alarmmap_txt_voice_recording);
        mBtnChangeMapView = (ImageButton) findViewById(R.id.act_alarmmap_btn_changemapview);
        mMapBorder = (RelativeLayout) findViewById(R.id.act_alarmmap_map_border);
        mIconAlarm = (ImageView) findViewById(R.id.iconAlarm);
        mAlarmNameLabel = (TextView) findViewById(R.id.alarmNameLabel);
        ((TextView) findViewById(R.id.view_loading_text_txt)).setText(R.string.getting_location);

        // Until a fix arrives, the map is centred on the last location saved in
        // SharedPreferencesRepository.
        mMapWrapper = new MapWrapper(this, mMapView);
        mMapWrapper.defaultSetupMapView();
        mMapWrapper.centerMap(SharedPreferencesRepository.getLatitudeLastLocation(), SharedPreferencesRepository.getLongitudeLastLocation());

        // When getCarreteHabilitado() returns 0, the gallery button is hidden on the alarm layout
        // only. The non-alarm layout keeps it.
        if (RenvaTroApplication.getAppContext().getCarreteHabilitado() == 0) {
            if (isAlarm)
                mBtnGallery.setVisibility(View.GONE);
        }

        // The loading overlay stays up until the location callback or the providers receiver hides
        // it.
        showLoadingLocation(true);
        if (mTitle != null)
            mAlarmNameLabel.setText(mTitle);
        // When an icon path was passed, the icon is loaded with Glide and the label shows mAlarm,
        // replacing the title set just above.
        if (mIconPath != null) {
            Glide.with(this)
                    .load(mIconPath)
                    .into(mIconAlarm);
            mAlarmNameLabel.setText(mAlarm);
        }
    }

    private void attachEvents() {
        // The video button is wired separately because its listener removes itself and is attached
        // again after each recording.
        attachBtnRecordVideoEvent();
        mBtnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from the camera path is caught and shown as the generic error
                // toast.
                try {
                    mPresenter.checkPermissionsAndTakePicture();
                } catch (Exception e) {
                    e.printStackTrace();
                    showGenericError();
                }
            }
        });

        // Opens a mail composer addressed to the reader email, with no subject or body. If no app
        // handles ACTION_SEND, the exception text is shown in a toast.
        mBtnSendMail.setOnClickListener(v -> {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{RenvaTroApplication.getAppContext().getReaderEmail()});
            emailIntent.setType("text/html");
            try {
                startActivity(emailIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
            }
        });

        // ACTION_CALL places the call to the configured alarm number directly, without opening the
        // dialer first.
        mBtnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + RenvaTroApplication.getAppContext().getCallAlarmNumber()));
                startActivity(callIntent);
            }
        });

        // Press and hold: ACTION_DOWN vibrates for 200 ms and starts recording, and ACTION_UP or
        // ACTION_CANCEL finishes it. Returning true keeps the view receiving the rest of the
        // gesture.
        mBtnRecordVoice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    vibratePhone(200);
                    startRecordingVoiceMessage();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    finishRecordingVoiceMessage();
                }
                return true;
            }
        });

        // The presenter checks the storage permission first. If it has to ask, the
        // REQUEST_READ_EXTERNAL_PERMISSION result calls this again.
        mBtnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.checkPermissionsAndChoosePhotoFromGallary();
            }
        });
        mBtnWriteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentDialog();
            }
        });
        // Switches between MAPNIK street tiles and EsriTileSource. The button image is set to the
        // mode the next tap will switch to.
        mBtnChangeMapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSatelliteView) {
                    mMapView.setTileSource(TileSourceFactory.MAPNIK);
                    mBtnChangeMapView.setImageResource(R.drawable.btn_map_satelite);
                } else {
                    mMapView.setTileSource(new EsriTileSource());
                    mBtnChangeMapView.setImageResource(R.drawable.btn_map_calle);
                }
                isSatelliteView = !isSatelliteView;
            }
        });
        // Only a long press sends. For an alarm, the name gets a " RESTORATION" suffix and
        // mCancelCode is used. For a non-alarm event, the plain name and mCode are sent. In both
        // cases the last sendEvent argument is true, unlike every other send here.
        mBtnSend.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showLoading();
                vibratePhone(500);
                String alarm = mAlarm + " RESTORATION";
                LogRepository.addLog("CLICK CANCEL ALARM: " + alarm + " (Lat:" + mStringLatitude + ", Long:" + mStringLongitude + ", Acur:" + mStringAccuracy + ") | AlarmCode: " + mCancelCode);
                String alarmCode;
                if (isAlarm) {
                    alarmCode = mCancelCode;
                } else {
                    alarmCode = mCode;
                    alarm = mAlarm;
                }
                mPresenter.sendEvent(alarm, alarmCode, "", "", "", "", mStringLatitude, mStringLongitude, mStringAccuracy, mStringPositionSource, ToolBox.getBatteryLevel(AlarmsMapActivity.this), true);
                return false;
            }
        });
    }

    /**
     * A press creates a video fragment and a release stops it. The listener is then removed and
     * attached again after 2000 ms, so a new recording cannot start within 2 s of the last
     * release.
     */
    public void attachBtnRecordVideoEvent() {
        mBtnRecordVideo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startVideoRecording();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    stopVideoRecording();
                    mBtnRecordVideo.setOnTouchListener(null);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            attachBtnRecordVideoEvent();
                        }
                    }, 2000);
                }
                return true;
            }
        });
    }

    /**
     * The duration timer first ticks 1 s after the start. If starting throws IOException, no timer
     * is posted and the recording layout stays hidden.
     */
    public void startRecordingVoiceMessage() {
        try {
            mVoiceRecorderHelper.checkPermissionsAndStartRecording();
            mRecordingTimerHandler.postDelayed(mRecordingVoiceTimerRunnable, 1000);
            showRecordingLay();
        } catch (IOException e) {
            e.printStackTrace();
            showGenericError();
        }
    }

    /**
     * Stops the recorder and UI timer, then uploads the audio only if the timer ticked more than 3
     * times. For example, a release at 3.5 s leaves mRecordingTime at 3 and nothing is sent, while
     * a release at 4.2 s gives 4 and the file is sent.
     */
    public void finishRecordingVoiceMessage() {
        mVoiceRecorderHelper.stopRecording();
        hideRecordingLay();
        mTxtRecordingDuration.setText(getResources().getString(R.string.recording));
        // The timer is cancelled before mRecordingTime is read, so the count cannot change during
        // the check.
        mRecordingTimerHandler.removeCallbacksAndMessages(null);

        //Si la duración del voice mail fue mayor a 3 segundos
        if (mRecordingTime > 3)
            mPresenter.sendFile(mAlarm, mCode, CONTENT_TYPE_AUDIO, mVoiceRecorderHelper.getCurrentAudioPath(),
                    mStringLatitude, mStringLongitude, mStringAccuracy, mStringPositionSource, ToolBox.getBatteryLevel(AlarmsMapActivity.this));
        // Reset so the next recording counts from zero, whether or not this one was sent.
        mRecordingTime = 0;
    }


    /**
     * Undoes onCreate's setup. Clearing both handlers stops the voice timer and the periodic event
     * sends from running after destruction.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(gpsReceiver);
        mPresenter.dropView();
        mRecordingTimerHandler.removeCallbacksAndMessages(null);
        mSendEventsHandler.removeCallbacksAndMessages(null);
        mPresenter.stopLocationUpdates();
        super.onDestroy();
    }

    private void showRecordingLay() {
        mLayRecording.setVisibility(View.VISIBLE);
    }

    private void hideRecordingLay() {
        mLayRecording.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check for the integer request code originally supplied to startResolutionForResult().
        super.onActivityResult(requestCode, resultCode, data);
        // Reapplies the stored language each time a result comes back.
        RenvaTroApplication.getAppContext().setLanguage(RenvaTroApplication.getAppContext().getLanguage());
        switch (requestCode) {
            //SOLICITUD RESOLUCIÓN UBICACIÓN
            case 1:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // All required changes were successfully made
                        Log.i(TAG, "User agreed to make required location settings changes.");
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.i(TAG, "User chose not to make required location settings changes.");
                        showErrorLocation(true);
                        showLoadingLocation(false);
                        break;
                }
                break;
            // picture taken with the camera
            case PictureWrapper.REQUEST_CAPTURE_IMAGE:
                if (resultCode == RESULT_OK) {
                    if (PictureUtils.compressPicture(mPresenter.getCurrentPhotoPath())) {
                        mPresenter.sendFile(mAlarm, mCode, CONTENT_TYPE_PHOTO, mPresenter.getCurrentPhotoPath(), mStringLatitude, mStringLongitude,
                                mStringAccuracy, mStringPositionSource, ToolBox.getBatteryLevel(AlarmsMapActivity.this));
                    } else {
                        FileUtils.deleteFileNoCheck(mPresenter.getCurrentPhotoPath());
                        Toast.makeText(this, getResources().getString(R.string.processing_image_error), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // A picked image is resolved to a file path, copied into the app directory and the
            // copy is uploaded. An unresolvable URI or a failed copy shows the generic error.
            case REQUEST_PICK_PHOTO:
                if (resultCode == RESULT_OK && data != null) {
                    Uri selectedImageUri = data.getData();
                    String realPath = getRealPathFromUri(selectedImageUri);
                    if (realPath == null) {
                        showGenericError();
                        break;
                    }

                    try {
                        File file = PictureUtils.copyGalleryFileToAppDirectory(realPath, this);
                        String currentPhotoPath = file.getAbsolutePath();
                        mPresenter.sendFile(mAlarm, mCode, CONTENT_TYPE_PHOTO, currentPhotoPath, mStringLatitude, mStringLongitude,
                                mStringAccuracy, mStringPositionSource, ToolBox.getBatteryLevel(AlarmsMapActivity.this));
                    } catch (IOException e) {
                        e.printStackTrace();
                        showGenericError();
                    }
                }
                break;
            // For RESULT_OK, data is dereferenced and the video path is read from its
            // "extraVideoPath" extra.
            case REQUEST_ACTIVIY_VIDEO_RESULT:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.i(TAG, "User agreed to make required location settings changes.");
                        mPresenter.sendFile(mAlarm, mCode, CONTENT_TYPE_VIDEO, data.getStringExtra("extraVideoPath"),
                                mStringLatitude, mStringLongitude, mStringAccuracy, mStringPositionSource, ToolBox.getBatteryLevel(AlarmsMapActivity.this));
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.i(TAG, "User chose not to make required location settings changes.");
                        break;
                }
        }
    }

    /**
     * The DATA column of the first row, or null when there is no cursor, no row or no such column
     * (PictureWrapper.getRealPathFromUri).
     */
    public String getRealPathFromUri(Uri contentUri) {
        return PictureWrapper.getRealPathFromUri(this, contentUri);
    }

    @Override
    public void showToast(int id) {
        Toast.makeText(this, getResources().getString(id), Toast.LENGTH_LONG).show();
    }

    /**
     * The presenter chooses which drawable shows the send status.
     */
    @Override
    public void changeIconSendStatus(int drawable) {
        mImgIconSendStatus.setImageResource(drawable);
    }

    /**
     * An empty grantResults array means the request was interrupted, and only a log line is
     * written. A grant retries the action for that code. A denial shows the snackbar that links to
     * app settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Check if the only required permission has been granted
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // location permission
            case 34:
                if (grantResults.length <= 0) {
                    // If user interaction was interrupted, the permission request
                    // is cancelled and you receive empty arrays.
                    Log.i(TAG, "User interaction was cancelled.");
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    mPresenter.checkPermissionsAndStartLocationUpdates();
                } else {
                    showSnackbarPermission();
                }
                break;
            // camera permission
            case 1320:
                if (grantResults.length <= 0) {
                    Log.i(TAG, "User interaction was cancelled.");
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "Permission granted, updates requested, starting location updates");
                    try {
                        mPresenter.checkPermissionsAndTakePicture();
                    } catch (Exception e) {
                        e.printStackTrace();
                        showGenericError();
                    }
                } else {
                    showSnackbarPermission();
                }
                break;
            case REQUEST_READ_EXTERNAL_PERMISSION:
                if (grantResults.length <= 0) {
                    Log.i(TAG, "User interaction was cancelled.");
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "Permission granted, updates requested, starting location updates");
                    mPresenter.checkPermissionsAndChoosePhotoFromGallary();
                } else {
                    showSnackbarPermission();
                }
                break;
            // audio record permission
            case 200:
                if (grantResults.length <= 0) {
                    Log.i(TAG, "User interaction was cancelled.");
                } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showSnackbarPermission();
                }
        }
    }

    /**
     * The snackbar action opens this app's system settings page, where denied permissions can be
     * granted. The new-task flag starts that screen in its own task.
     */
    private void showSnackbarPermission() {
        showSnackbarLong(R.string.permission_denied_explanation,
                R.string.settings,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Build intent that displays the App settings screen.
                        Intent intent = new Intent();
                        intent.setAction(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
    }

    /**
     * Long snackbar on the activity's content root, with one action button.
     */
    private void showSnackbarLong(int mainTextStringId, int actionStringId,
                                  View.OnClickListener listener) {
        Snackbar.make(
                findViewById(android.R.id.content),
                getResources().getString(mainTextStringId),
                Snackbar.LENGTH_LONG)
                .setAction(getString(actionStringId), listener).show();
    }

    /**
     * Runs on every location provider change. If both network and GPS are off, the position resets
     * to the no-fix values so later sends carry them, updates stop and the error view replaces the
     * border. If either provider is on, loading is shown again and updates are requested again.
     */
    private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean isNwEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (!isNwEnabled && !isGpsEnabled) {
                    mStringLatitude = "0";
                    mStringLongitude = "0";
                    mStringAccuracy = "0";
                    mStringPositionSource = "OFF";
                    mPresenter.stopLocationUpdates();
                    startMapBorderAnimation(false);
                    showLoadingLocation(false);
                    showErrorLocation(true);
                } else {
                    showLoadingLocation(true);
                    showErrorLocation(false);
                    mPresenter.checkPermissionsAndStartLocationUpdates();
                }
            }
        }
    };

    /**
     * The reference is kept so hideUploadingSnackbar can dismiss it. Each call replaces the
     * previous one.
     */
    @Override
    public void showUploadingSnackbar(int txtId) {
        mUploadingSnackbar = Snackbar.make(
                findViewById(android.R.id.content),
                getString(txtId),
                Snackbar.LENGTH_LONG);
        mUploadingSnackbar.show();
    }

    @Override
    public void hideUploadingSnackbar() {
        if (mUploadingSnackbar != null)
            mUploadingSnackbar.dismiss();
    }

    @Override
    public void showLoading() {
        super.showLoading();
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
    }

    /**
     * Lets the presenter close the screen, since back is disabled.
     */
    @Override
    public void finishActivity() {
        finish();
    }

    /**
     * The entered text comes back through onCommentWritten.
     */
    void showCommentDialog() {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.
        CommentDialogFragment.newInstance().show(getSupportFragmentManager(), null);
    }

    /**
     * Ticks once a second while the voice button is held and shows minutes:seconds with
     * zero-padded seconds. For example, 65 shows "1:05" and 75 shows "1:15". It reposts itself
     * until a handler clear in finishRecordingVoiceMessage or onDestroy.
     */
    private Runnable mRecordingVoiceTimerRunnable = new Runnable() {
        @Override
        public void run() {
            mRecordingTime++;
            long minutes = mRecordingTime / 60;
            long seconds = mRecordingTime % 60;
            mTxtRecordingDuration.setText(getResources().getString(R.string.recording) + " " + minutes + ":" + (seconds > 9 ? seconds : "0" + seconds));
            mRecordingTimerHandler.postDelayed(this, 1000);
        }
    };


    /**
     * Sends a plain event with the current position, then reposts itself every 20 s. It stops only
     * when the handler is cleared on the first fix, where it is rescheduled, or in onDestroy.
     */
    private Runnable mSendEventRunnable = new Runnable() {
        @Override
        public void run() {
            mPresenter.sendEvent(mAlarm, mCode, "", "", "", "", mStringLatitude, mStringLongitude, mStringAccuracy, mStringPositionSource, ToolBox.getBatteryLevel(AlarmsMapActivity.this), false);
            mSendEventsHandler.postDelayed(this, SEND_EVENTS_INTERVAL);
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved before super so the path is in the bundle that onCreate restores.
        outState.putString(SAVE_PARAM_PHOTOPATH, mPresenter.getCurrentPhotoPath());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCommentWritten(String comment) {
        // An empty comment sends nothing. Otherwise the text goes as the fifth sendEvent argument
        // with the current position.
        if (!comment.equals("")) {
            showUploadingSnackbar(R.string.sending_text);
            mPresenter.sendEvent(mAlarm, mCode, "", "", comment, "", mStringLatitude, mStringLongitude, mStringAccuracy, mStringPositionSource, ToolBox.getBatteryLevel(AlarmsMapActivity.this), false);
        }
    }

    public void showGenericError() {
        Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
    }

    public void vibratePhone(long timeMillis) {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(timeMillis);
    }

    /**
     * Closing the one-button dialog closes this screen.
     */
    @Override
    public void onBtnClick() {
        finish();
    }

    /**
     * true shows the border and restarts the zoom_enter animation, which happens on every fix.
     * false stops the animation and hides the border.
     */
    private void startMapBorderAnimation(boolean status) {
        if (status) {
            mMapBorder.setVisibility(View.VISIBLE);
            Animation scale = AnimationUtils.loadAnimation(this, R.anim.zoom_enter);
            mMapBorder.startAnimation(scale);
        } else {
            mMapBorder.clearAnimation();
            mMapBorder.setVisibility(View.GONE);
        }
    }

    private void showLoadingLocation(boolean status) {
        if (status)
            mViewLoadingLocation.setVisibility(View.VISIBLE);
        else
            mViewLoadingLocation.setVisibility(View.GONE);
    }

    private void showErrorLocation(boolean status) {
        if (status)
            mViewErrorLocation.setVisibility(View.VISIBLE);
        else
            mViewErrorLocation.setVisibility(View.GONE);
    }

    /**
     * Back does nothing, so the screen closes through finish() in finishActivity or onBtnClick.
     */
    @Override
    public void onBackPressed() {
        //Disable back button
    }

    /**
     * The file is created and its path stored before the fragment starts, so onVideoRecordComplete
     * knows what to upload. If creating the file fails, no fragment is set and the later stop does
     * nothing.
     */
    private void startVideoRecording() {
        try {
            File videoFile = FileUtils.createVideoFile(this);
            mVideoPath = videoFile.getAbsolutePath();
            mVideoRecordFragment = VideoRecordFragment.newInstance(mVideoPath, false);
            mFrameVideoPreview.setVisibility(View.VISIBLE);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.act_alarmmap_frame_video_preview, mVideoRecordFragment)
                    .commit();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    private void stopVideoRecording() {
        // The null check makes repeat calls do nothing. For example, onVideoTimeComplete stops
        // first and the later ACTION_UP then finds no fragment. The removal is allowed after the
        // state is saved, so the preview does not stay on screen.
        if (mVideoRecordFragment != null) {
            try {
                mVideoRecordFragment.stopRecording();
                getSupportFragmentManager()
                        .beginTransaction()
                        .remove(mVideoRecordFragment)
                        .commitAllowingStateLoss();
                // Cleared only after the removal is committed. If stopRecording throws
                // IllegalStateException, the field stays set and a later stop call tries again.
                mVideoRecordFragment = null;
            } catch (IllegalStateException e) {
                Log.e(TAG, "Error stopping video recording", e);
            }
        }
    }

    /**
     * Called by the fragment when the file is ready. It uploads mVideoPath with the current
     * position.
     */
    @Override
    public void onVideoRecordComplete() {
        mPresenter.sendFile(mAlarm, mCode, CONTENT_TYPE_VIDEO, mVideoPath,
                mStringLatitude, mStringLongitude, mStringAccuracy, mStringPositionSource, ToolBox.getBatteryLevel(AlarmsMapActivity.this));
    }

    /**
     * Shows the error, then tears down the fragment through the same stop path as a release.
     */
    @Override
    public void onVideoRecordError() {
        Toast.makeText(this, R.string.video_recording_error_android, Toast.LENGTH_LONG).show();
        stopVideoRecording();
    }

    /**
     * The fragment's time limit stopped the recording. The later release then finds no fragment.
     */
    @Override
    public void onVideoTimeComplete() {
        stopVideoRecording();
    }

    /**
     * Called when the button was released before recording began. It asks the user to hold the
     * button.
     */
    @Override
    public void onVideoCancelBeforeStart() {
        Toast.makeText(this, R.string.hold_btn_record, Toast.LENGTH_SHORT).show();
    }


}
