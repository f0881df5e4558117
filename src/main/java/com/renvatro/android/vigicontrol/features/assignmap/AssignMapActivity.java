/*
 * Shows one assignment on a map and lets the user report on it with photos, gallery images,
 * videos, held-to-record voice notes and typed comments, while long presses change the
 * assignment's state through the presenter. Media travels in two steps. sendFile queues the file
 * on the files queue, and its completion listener calls sendEvent. sendEvent queues an event
 * packet on the events queue, carrying the file's simple path and the latest position that the
 * location callback wrote into the string fields. onCreate must create both queues and the
 * presenter before any button can fire. onResume and onPause start and stop location updates,
 * onStart and onStop register this activity on the event bus for cancellation notices, and the
 * account's key details are fetched from the server and cached in keyJson.
 */
package com.renvatro.android.vigicontrol.features.assignmap;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.assign.domain.model.Assign;
import com.renvatro.android.vigicontrol.features.assignmap.accountevent.EventosCuentaActivity;
import com.renvatro.android.vigicontrol.features.assignmap.event.CancelledAsignEvent;
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity;
import com.renvatro.android.vigicontrol.features.dialogs.CommentDialogFragment;
import com.renvatro.android.vigicontrol.features.dialogs.CustomOneBtnDialogFragment;
import com.renvatro.android.vigicontrol.features.picture.PictureActivity;
import com.renvatro.android.vigicontrol.features.videorecord.VideoRecordActivity;
import com.renvatro.android.vigicontrol.helper.FileUtils;
import com.renvatro.android.vigicontrol.helper.VoiceRecorderHelper;
import com.renvatro.android.vigicontrol.helper.location.LocationTimeWrapper;
import com.renvatro.android.vigicontrol.helper.location.MyLocationCallback;
import com.renvatro.android.vigicontrol.helper.map.EsriTileSource;
import com.renvatro.android.vigicontrol.helper.picture.PictureUtils;
import com.renvatro.android.vigicontrol.helper.picture.PictureWrapper;
import com.renvatro.android.vigicontrol.networking.glide.GlideApp;
import com.renvatro.android.vigicontrol.networking.retrofit.ServiceGenerator;
import com.renvatro.android.vigicontrol.service.connectivity.SendPacketServiceListener;
import com.renvatro.android.vigicontrol.service.connectivity.impl.EventPacket;
import com.renvatro.android.vigicontrol.service.connectivity.impl.FilePacket;
import com.renvatro.android.vigicontrol.service.connectivity.impl.JsonPostFileSender;
import com.renvatro.android.vigicontrol.service.connectivity.impl.JsonPostPacketSender;
import com.renvatro.android.vigicontrol.service.connectivity.impl.SendPacketService;
import com.renvatro.android.vigicontrol.service.impl.BeaconTrackingService;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;
import com.renvatro.android.vigicontrol.utils.AppParams;
import com.renvatro.android.vigicontrol.utils.ToolBox;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the view that onCreate hands to AssignMapPresenter through takeView, and onDestroy
 * releases it through dropView. It also listens for the comment dialog's text and the one-button
 * dialog's click.
 */
public class AssignMapActivity extends RenvaTroActivity
        implements AssignMapViewContract, CommentDialogFragment.OnCommentListener, CustomOneBtnDialogFragment.OnBtnListener {

    /**
     * Keys under which a caller passes the assignment, its codes and its title. onCreate reads
     * them when the intent has extras.
     */
    public static final String EXTRA_ASSIGN = "ASSIGN_EXTRA";
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_CANCEL_CODE = "cancelCode";
    public static final String EXTRA_ALARM = "alarm";
    public static final String EXTRA_ICON_PATH = "imagePath";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_IS_ALARM = "extra_is_alarm";
    /**
     * Extra keys for PictureActivity. showPictureActivity fills each one only when the matching
     * assignment value is not an empty string.
     */
    public static final String ACCOUNT_PHOTO = "PHOTO_ACCOUNT";
    public static final String ACCOUNT_USER_PHOTO = "ACCOUNT_USER_PHOTO";
    public static final String ACCOUNT_USER_PHOTO_PATENT = "ACCOUNT_USER_PHOTO_PATENT";
    public static final String ACCOUNT_USER_PATENT = "ACCOUNT_USER_PATENT";

    /**
     * Update interval in milliseconds, 20 seconds, handed to LocationTimeWrapper in onCreate.
     */
    private static final long LOCATION_UPDATE_INTERVAL = 20000;
    /**
     * Request codes matched in onRequestPermissionsResult and onActivityResult. Each must differ
     * from the other codes switched on there, which include PictureWrapper.REQUEST_CAPTURE_IMAGE
     * and the literals 1, 34, 1320 and 200.
     */
    private static final int REQUEST_READ_EXTERNAL_PERMISSION = 1987;
    private static final int REQUEST_PICK_PHOTO = 1888;
    /**
     * Content types sent with each FilePacket. sendFile and its listeners switch on these exact
     * strings to pick the snackbar, the toast and which sendEvent argument receives the uploaded
     * path.
     */
    private static final String CONTENT_TYPE_PHOTO = "image/jpeg";
    private static final String CONTENT_TYPE_VIDEO = "video/mp4";
    private static final String CONTENT_TYPE_AUDIO = "audio/3gpp";
    private static final String TAG = AssignMapActivity.class.getSimpleName();
    private static final int REQUEST_ACTIVIY_VIDEO_RESULT = 350;
    private static final int REQUEST_LOCATION_PERMISSION = 5;
    /**
     * Bundle key that keeps the presenter's current photo path across recreation, so a camera
     * result that arrives after the activity was rebuilt still finds the captured file.
     */
    private static final String SAVE_PARAM_PHOTOPATH = "saveParamPhotoPath";
    private boolean isSatelliteView = false;
    private MapView mMapView;
    private Assign mCurrentAssign;
    private ImageButton mBtnCamera;
    private ImageButton mBtnChangeMapView;
    private ImageButton mBtnSendSMS;
    private ImageButton mBtnCall;
    private ImageButton mBtnRecordVoice;
    private ImageButton mBtnGallery;
    private ImageButton mBtnRecordVideo;
    private ImageButton mBtnGPSMapView;
    /**
     * Packet id and sequence, read from the application just before each event packet is built in
     * sendEvent.
     */
    private int mPacketId;
    private int mPacketSeq;
    /**
     * Last known position as strings. They start as "0" and "OFF" and are overwritten only by
     * onLocationResult, so events sent before the first fix carry these defaults.
     */
    private String mStringLatitude = "0";
    private String mStringLongitude = "0";
    private String mStringAccuracy = "0";
    private String mStringPositionSource = "OFF";
    /**
     * Id of the events queue created in onCreate. sendEvent posts every event packet to it.
     */
    private long mQueueId;
    private ImageButton mBtnWriteText;
    private Button mBtnDeparture;
    private Button mBtnArrival;
    private Button mBtnCancel;
    private Button mBtnLastEvents;
    private RelativeLayout mLayRecording;
    private TextView mTxtRecordingDuration;
    private VoiceRecorderHelper mVoiceRecorderHelper;
    private Handler mRecordingTimerHandler;
    /**
     * Seconds counted by mRecordingTimerRunnable since the record button went down.
     * finishRecordingVoiceMessage resets it to 0 after deciding whether to send.
     */
    private int mRecordingTime = 0;
    private AssignMapPresenter mPresenter;
    /**
     * Id of the file upload queue created in onCreate. sendFile posts every FilePacket to it.
     */
    private long mFilesQueueId;
    /**
     * Event code and alarm code put into every event packet. Both default to "VCMU" and keep that
     * value when the intent has no extra for them.
     */
    private String mCode = "VCMU";
    private String mAlarm = "VCMU";
    private String mCancelCode;
    private Snackbar mUploadingSnackbar;
    private String mIconPath = null;
    private String mTitle = "";
    private Boolean isAlarm = true;
    private ImageButton mIconKey;
    private String photoAccount = "";
    private ImageButton mPhoneKey;
    private ImageButton mPictureKey;
    /**
     * The pending keys request, kept so onDestroy can cancel it.
     */
    private Call<JsonObject> mKeysCall;

    private String mVideoPath;
    /**
     * Ticks once per second. It increments the counter, shows it as minutes:seconds with the
     * seconds zero-padded, and reposts itself. For example, 65 ticks show 1:05. It keeps running
     * until finishRecordingVoiceMessage removes every callback from the handler.
     */
    private Runnable mRecordingTimerRunnable = new Runnable() {
        @Override
        public void run() {
            mRecordingTime++;
            long minutes = mRecordingTime / 60;
            long seconds = mRecordingTime % 60;
            mTxtRecordingDuration.setText(getResources().getString(R.string.recording) + " " + minutes + ":" + (seconds > 9 ? seconds : ("0" + seconds)));
            mRecordingTimerHandler.postDelayed(mRecordingTimerRunnable, 1000);
        }
    };
    /**
     * Only successful results change the position. Timeouts and errors leave the previous strings
     * in place, so events keep the last good fix or the defaults.
     */
    private MyLocationCallback mMyLocationCallback = new MyLocationCallback() {
        @Override
        public void onLocationTimeout() {
        }

        @Override
        public void onLocationError() {
        }

        @Override
        public void onLocationResult(Location location) {
            double lat = location.getLatitude();
            double lon = location.getLongitude();
            float accuracy = location.getAccuracy();
            mStringLatitude = Double.toString(lat);
            mStringLongitude = Double.toString(lon);
            // Accuracy is truncated to a whole number by the int cast, so 12.7 becomes "12".
            mStringAccuracy = String.valueOf((int) accuracy);
            // The provider name reported by Location is sent as the position source, replacing the
            // initial "OFF".
            mStringPositionSource = location.getProvider();
        }
    };
    /**
     * Cached first key row for the account. Once it is set, showKey skips the network and shows
     * the dialog directly.
     */
    JsonObject keyJson = null;
    /**
     * Only the first row of a successful response with total above zero is cached. A null body,
     * success false, total 0 or no rows leave keyJson null, so the next tap asks the server
     * again. A failure is only logged.
     */
    Callback keysCallback = new Callback<JsonObject>() {
        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            JsonObject json = response.body();
            if (json != null) {
                // Reads success and total straight from the body, so the server's reply is
                // expected to contain both members.
                boolean success = json.get("success").getAsBoolean();
                if (success) {
                    int total = json.get("total").getAsInt();
                    if (total > 0 && json.getAsJsonArray("rows") != null) {
                        JsonArray jsonArray = json.getAsJsonArray("rows");
                        keyJson = jsonArray.get(0).getAsJsonObject();
                        // The dialog appears after a one-second delay posted to a new Handler, and
                        // the loading indicator is hidden only at that point.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                showDialogKey();
                            }
                        }, 1000);
                    }
                }
            }
            // Covers the responses that did not cache a row: a null body, success false, total 0
            // or missing rows. These hide the indicator at once.
            if (keyJson == null) {
                hideLoading();
            }
        }

        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            hideLoading();
            Log.e(TAG, "Error al bajar llave");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assign_map);
        if (getIntent().getExtras() != null) {
            // Extras are read before findAndInitViews because the labels and title are filled from
            // mCurrentAssign, mTitle and mAlarm.
            mCurrentAssign = getIntent().getExtras().getParcelable(EXTRA_ASSIGN);
            mCode = getIntent().getExtras().getString(EXTRA_CODE, "VCMU");
            mCancelCode = (String) getIntent().getExtras().get(EXTRA_CANCEL_CODE);
            mAlarm = getIntent().getExtras().getString(EXTRA_ALARM, "VCMU");
            mTitle = (String) getIntent().getExtras().get(EXTRA_TITLE);
            isAlarm = (Boolean) getIntent().getExtras().get(EXTRA_IS_ALARM);
        }
        // Two separate queues are used: event packets go as JSON posts to the events endpoint and
        // files to the upload endpoint. Their ids are kept for sendEvent and sendFile.
        mQueueId = SendPacketService.getInstance().createQueue(new JsonPostPacketSender(AppParams.REST_EVENTS));
        mFilesQueueId = SendPacketService.getInstance().createQueue(new JsonPostFileSender(AppParams.REST_UPLOAD_FILES));
        SharedPreferencesRepository.setAnimateAssignBtnHome(false);
        findAndInitViews();
        attachEvents();
        mVoiceRecorderHelper = new VoiceRecorderHelper(this);
        mRecordingTimerHandler = new Handler();
        // The presenter gets a state-change use case that works on the io scheduler and delivers
        // on the main thread, a PictureWrapper for camera capture, and a LocationTimeWrapper that
        // reports fixes to mMyLocationCallback every LOCATION_UPDATE_INTERVAL.
        mPresenter = new AssignMapPresenter(new ChangeAssignStateUseCase(
                Schedulers.io(),
                AndroidSchedulers.mainThread()
        ), new PictureWrapper(this), new LocationTimeWrapper(this, mMyLocationCallback, LOCATION_UPDATE_INTERVAL));
        mPresenter.takeView(this);
        // Restores the saved photo path so a camera result delivered after recreation is
        // compressed and sent from the right file.
        if (savedInstanceState != null) {
            mPresenter.setCurrentPhotoPath(savedInstanceState.getString(SAVE_PARAM_PHOTOPATH));
        }
        // Uses the buttons found in findAndInitViews, so it must run after that call.
        checkButtonsState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location updates run only while the activity is in the foreground. onPause stops them
        // again.
        mPresenter.checkPermissionsAndStartLocationUpdates();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPresenter.stopLocationUpdates();
        mMapView.onPause();
    }

    @Override
    protected void findAndInitViews() {
        // Requires mCurrentAssign to be set from the intent, because every label below is read
        // from it.
        setBackgroundImage();
        TextView txtAccount = (TextView) findViewById(R.id.act_assignmap_txt_account);
        TextView txtAddress = (TextView) findViewById(R.id.act_assignmap_txt_address);
        TextView txtEvent = (TextView) findViewById(R.id.act_assignmap_txt_event);
        TextView txtUser = (TextView) findViewById(R.id.act_assignmap_txt_user);
        TextView txtEventDate = (TextView) findViewById(R.id.act_assignmap_txt_event_date);
        TextView txtTitle = findViewById(R.id.labelTitle);
        TextView txtZone = (TextView) findViewById(R.id.act_assignmap_txt_zone);
        ImageView imgChangeMapView = findViewById(R.id.act_assignmap_btn_changemapview);
        mIconKey = findViewById(R.id.ibKey);
        mPhoneKey = findViewById(R.id.ibPhone);
        mPictureKey = findViewById(R.id.idPicture);
        mMapView = (MapView) findViewById(R.id.act_assignmap_mapview);
        mBtnCamera = (ImageButton) findViewById(R.id.act_assignmap_btn_camera);
        mBtnSendSMS = (ImageButton) findViewById(R.id.act_assignmap_btn_sms);
        mBtnCall = (ImageButton) findViewById(R.id.act_assignmap_btn_call);
        mBtnRecordVoice = (ImageButton) findViewById(R.id.act_assignmap_btn_voice_record);
        mBtnGallery = (ImageButton) findViewById(R.id.act_assignmap_btn_photo_gallery);
        mBtnRecordVideo = (ImageButton) findViewById(R.id.act_assignmap_btn_video);
        mBtnWriteText = (ImageButton) findViewById(R.id.act_assignmap_btn_text);
        mBtnDeparture = (Button) findViewById(R.id.act_assignmap_btn_departure);
        mBtnArrival = (Button) findViewById(R.id.act_assignmap_btn_arrival);
        mBtnCancel = (Button) findViewById(R.id.act_assignmap_btn_cancel);
        mBtnLastEvents = (Button) findViewById(R.id.act_assignmap_btn_last_events);
        mLayRecording = (RelativeLayout) findViewById(R.id.act_assignmap_lay_recording);
        mTxtRecordingDuration = (TextView) findViewById(R.id.act_assignmap_txt_voice_recording);
        mBtnChangeMapView = (ImageButton) findViewById(R.id.act_assignmap_btn_changemapview);
        mBtnGPSMapView = (ImageButton) findViewById(R.id.act_assignmap_btn_openGPS);
        txtAccount.setText(mCurrentAssign.getAccountWithLabel());
        txtEventDate.setText(mCurrentAssign.getEventDateWithLabel());
        txtUser.setText(mCurrentAssign.getUserWithLabel());
        txtEvent.setText(mCurrentAssign.getEventWithLabel());
        txtAddress.setText(mCurrentAssign.getFullAddressWithLabel());
        txtZone.setText(mCurrentAssign.getZoneWithLabel());

        if (mTitle != null) {
            txtTitle.setText(mTitle);
        }
        // When an icon path is present, the image is loaded into the map-type button and the title
        // is replaced by the alarm code, overriding mTitle.
        if (mIconPath != null) {
            GlideApp.with(this)
                    .load(mIconPath)
                    .into(imgChangeMapView);
            txtTitle.setText(mAlarm);
        }
        // One visibility value is shared by two buttons. The key button shows only when the
        // account flag equals "1". The phone button shows in that case or when the application's
        // getHasAwcc flag is set. For example, flag "0" with getHasAwcc true gives a hidden key
        // button and a visible phone button.
        int visibility = View.GONE;
        if (mCurrentAssign.getCueNsonidoul() != null && mCurrentAssign.getCueNsonidoul().contentEquals("1"))
            visibility = View.VISIBLE;

        mIconKey.setVisibility(visibility);

        if(RenvaTroApplication.getAppContext().getHasAwcc()) {
            visibility = View.VISIBLE;
        }
        mPhoneKey.setVisibility(visibility);
        mPictureKey.setVisibility(View.VISIBLE);

        // The tile source is set before the marker overlay and centring are applied.
        setupMapView();
        drawDestinyPointMap();
    }

    private void checkButtonsState() {
        // State "12" enables only departure and disables arrival and cancel. Any other state
        // enables arrival, disables departure and leaves cancel as it is. The arrival long press
        // sends this same "12".
        if ("12".equals(mCurrentAssign.getAmvEstado())) {
            mBtnArrival.setEnabled(false);
            mBtnDeparture.setEnabled(true);
            mBtnCancel.setEnabled(false);
        } else {
            mBtnArrival.setEnabled(true);
            mBtnDeparture.setEnabled(false);
        }
    }

    private void attachEvents() {
        mBtnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens on devices without any camera. Exceptions from the presenter's
                // permission and capture path become the generic error toast.
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                    try {
                        mPresenter.checkPermissionsAndTakePicture();
                    } catch (Exception e) {
                        e.printStackTrace();
                        showGenericError();
                    }
                }
            }
        });
        mBtnRecordVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recorded video comes back in onActivityResult under
                // REQUEST_ACTIVIY_VIDEO_RESULT, with the file path in the extraVideoPath extra.
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                    startActivityForResult(VideoRecordActivity.getCallingIntent(AssignMapActivity.this), REQUEST_ACTIVIY_VIDEO_RESULT);
                }
            }
        });
        mBtnSendSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens an SMS composer addressed to the application's alarm number.
                String alarmNumber = RenvaTroApplication.getAppContext().getCallAlarmNumber();

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", alarmNumber, null)));
            }
        });
        mBtnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL places the call to the alarm number directly instead of opening the
                // dialer first.
                Intent phoneIntent = new Intent(Intent.ACTION_CALL);
                String alarmNumber = RenvaTroApplication.getAppContext().getCallAlarmNumber();

                phoneIntent.setData(Uri.parse("tel:" + alarmNumber));
                startActivity(phoneIntent);
            }
        });
        mBtnRecordVoice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // This is press-and-hold recording. ACTION_DOWN vibrates for 200 ms and starts
                // recording, and ACTION_UP or ACTION_CANCEL stops it. Returning true consumes
                // every event, so the button keeps receiving the whole gesture.
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    vibrator.vibrate(200);
                    startRecordingVoiceMessage();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    finishRecordingVoiceMessage();
                }
                return true;
            }
        });
        mBtnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionsAndChoosePhotoFromGallary();
            }
        });
        mBtnWriteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentDialog();
            }
        });

        mBtnDeparture.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only long presses change state. Each passes its own code to the presenter:
                // departure "3", cancel "2", arrival "12". Returning false leaves the long click
                // unconsumed.
                mPresenter.changeAssignState(mCurrentAssign, "3");
                return false;
            }
        });

        mBtnCancel.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mPresenter.changeAssignState(mCurrentAssign, "2");
                return false;
            }
        });

        mBtnArrival.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mPresenter.changeAssignState(mCurrentAssign, "12");
                return false;
            }
        });

        mBtnChangeMapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the street tile source and EsriTileSource, and sets the button
                // to the icon of the other view.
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

        mBtnGPSMapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                openGPS();
            }
        });

        mIconKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKey();
            }
        });
        mPhoneKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContacts();
            }
        });
        mPictureKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPictureActivity();
            }
        });
        mBtnLastEvents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the account id and the account name to the account events screen.
                Bundle bundle = new Bundle();
                bundle.putString("ID_CUENTA", mCurrentAssign.getRecIidcuenta());
                bundle.putString("NOMBRE_CUENTA", mCurrentAssign.getNombre());
                Intent intent = new Intent(AssignMapActivity.this, EventosCuentaActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    private void setupMapView() {
        mMapView.setTileSource(TileSourceFactory.MAPNIK);
        // Zoom buttons are turned off, so pinch zoom through multi-touch is the only zoom control.
        mMapView.setBuiltInZoomControls(false);
        mMapView.setMultiTouchControls(true);
    }

    public void drawDestinyPointMap() {
        // Parses the assignment's latitude and longitude strings; a non-numeric value throws
        // NumberFormatException. It then adds one marker overlay and centres the map on it at zoom
        // level 15.
        GeoPoint destinyPoint = new GeoPoint(Double.parseDouble(mCurrentAssign.getLatitude()), Double.parseDouble(mCurrentAssign.getLongitude()));
        ArrayList<OverlayItem> items = new ArrayList<>();
        items.add(new OverlayItem("", "", destinyPoint));
        ItemizedIconOverlay<OverlayItem> mOverlay = new ItemizedIconOverlay<>(items, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
            @Override
            public boolean onItemLongPress(final int i, final OverlayItem item) {
                return false;
            }

            @Override
            public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                // A tap on the marker is consumed with no action, and a long press is left
                // unhandled.
                return true;
            }
        }, getApplicationContext());
        mMapView.getOverlays().add(mOverlay);
        IMapController mapController = mMapView.getController();
        mapController.setZoom(15);
        mapController.setCenter(destinyPoint);
    }

    public void startRecordingVoiceMessage() {
        try {
            mVoiceRecorderHelper.checkPermissionsAndStartRecording();
        } catch (IOException e) {
            e.printStackTrace();
            showGenericError();
        }
        // The first tick is posted one second out, so mRecordingTime counts whole seconds the
        // button was held.
        mRecordingTimerHandler.postDelayed(mRecordingTimerRunnable, 1000);
        showRecordingLay();
    }

    /**
     * Stops the recorder and removes every handler callback before the counter is read, so the
     * timer cannot tick again. Audio is sent only when the counter exceeds 3. A press held for 4
     * full seconds is the shortest that uploads; shorter ones are not sent. The counter is reset
     * either way.
     */
    public void finishRecordingVoiceMessage() {
        mVoiceRecorderHelper.stopRecording();
        hideRecordingLay();
        mTxtRecordingDuration.setText(getResources().getString(R.string.recording));
        mRecordingTimerHandler.removeCallbacksAndMessages(null);
        if (mRecordingTime > 3) {
            sendFile(CONTENT_TYPE_AUDIO, mVoiceRecorderHelper.getCurrentAudioPath());
        }
        mRecordingTime = 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPresenter.stopLocationUpdates();
        mPresenter.dropView();
        // Cancels any key request still in flight. With Retrofit, the callback then receives
        // onFailure, which only hides loading and logs.
        if (mKeysCall != null) {
            mKeysCall.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onBackComplete() {
        finish();
    }

    public void onDepartureComplete() {
        finish();
    }

    public void onArrivalComplete() {

    }

    private void showRecordingLay() {
        mLayRecording.setVisibility(View.VISIBLE);
    }

    private void hideRecordingLay() {
        mLayRecording.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        RenvaTroApplication.getAppContext().setLanguage(RenvaTroApplication.getAppContext().getLanguage()); //Selecciona el idioma en el que estuvo el usuario.
        switch (requestCode) {
            // Request code 1 is the location settings resolution. When the user declines, the
            // presenter's permission check and location start are run again.
            case 1: // location settings resolution
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // All required changes were successfully made
                        Log.i(TAG, "User agreed to make required location settings changes.");
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.i(TAG, "User chose not to make required location settings changes.");
                        mPresenter.checkPermissionsAndStartLocationUpdates();
                        break;
                }
                break;
            case PictureWrapper.REQUEST_CAPTURE_IMAGE: // camera capture
                // A capture is sent only if compressing the file at the presenter's photo path
                // succeeds. Otherwise that file is deleted and an error toast is shown.
                if (resultCode == Activity.RESULT_OK) {
                    if (PictureUtils.compressPicture(mPresenter.getCurrentPhotoPath())) {
                        sendFile(CONTENT_TYPE_PHOTO, mPresenter.getCurrentPhotoPath());
                    } else {
                        FileUtils.deleteFileNoCheck(mPresenter.getCurrentPhotoPath());
                        Toast.makeText(this, getResources().getString(R.string.processing_image_error), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case REQUEST_PICK_PHOTO:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // The picked content URI is resolved to a file path. A null path shows the
                        // generic error and leaves the switch without sending.
                        Uri selectedImage = data.getData();
                        String imgPath = getRealPathFromUri(selectedImage);
                        if (imgPath == null) {
                            showGenericError();
                            break;
                        }
                        try {
                            // The copy becomes the presenter's current photo path, which the
                            // upload and its event use.
                            mPresenter.setCurrentPhotoPath(PictureUtils.copyGalleryFileToAppDirectory(imgPath, this).getAbsolutePath());
                            sendFile(CONTENT_TYPE_PHOTO, mPresenter.getCurrentPhotoPath());
                        } catch (IOException e) {
                            e.printStackTrace();
                            showGenericError();
                        }
                    }
                }
                break;
            case REQUEST_ACTIVIY_VIDEO_RESULT:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.i(TAG, "User agreed to make required location settings changes.");
                        // The video screen returns its file path in the extraVideoPath extra,
                        // which goes to sendFile unchanged.
                        sendFile(CONTENT_TYPE_VIDEO, data.getStringExtra("extraVideoPath"));
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.i(TAG, "User chose not to make required location settings changes.");
                        break;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The DATA column of the first row, or null when there is no cursor, no row or no such column
     * (PictureWrapper.getRealPathFromUri).
     */
    public String getRealPathFromUri(Uri contentUri) {
        return PictureWrapper.getRealPathFromUri(this, contentUri);
    }

    /**
     * This is step one of a media report. It shows the snackbar for the type, queues the file on
     * the files queue, and on completion calls sendEvent with the uploaded file's simple path in
     * the slot for its type: photo first, video second, audio fourth. A content type other than
     * the three constants gets no snackbar and no event.
     */
    public void sendFile(final String contentType, final String filePath) {
        switch (contentType) {
            case CONTENT_TYPE_PHOTO:
                showUploadingSnackbar(R.string.sending_image);
                break;
            case CONTENT_TYPE_VIDEO:
                showUploadingSnackbar(R.string.sending_video);
                break;
            case CONTENT_TYPE_AUDIO:
                showUploadingSnackbar(R.string.sending_audio);
                break;
        }
        FilePacket packet = new FilePacket(new SendPacketServiceListener() {
            @Override
            public void onSendComplete(String packetId, long queueId, String response) {

                switch (contentType) {
                    case CONTENT_TYPE_PHOTO:
                        // For photos, the event names the presenter's current photo path and the
                        // local file is deleted once uploaded. If no path is set, the uploaded
                        // filePath is named and the file is kept.
                        if (mPresenter.getCurrentPhotoPath() != null) {
                            sendEvent(FileUtils.getSimplePath(mPresenter.getCurrentPhotoPath()), "", "", "");
                            FileUtils.deleteFileNoCheck(filePath);
                        } else {
                            sendEvent(FileUtils.getSimplePath(filePath), "", "", "");
                        }
                        break;
                    case CONTENT_TYPE_VIDEO:
                        sendEvent("", FileUtils.getSimplePath(filePath), "", "");
                        break;
                    case CONTENT_TYPE_AUDIO:
                        sendEvent("", "", "", FileUtils.getSimplePath(filePath));
                        break;
                }
            }

            @Override
            public void onSendFailed(final String packetId, final long queueId) {
                // On failure, only photo files are deleted and reported by toast. Video and audio
                // files stay on disk, and their error replaces the uploading snackbar.
                hideUploadingSnackbar();
                switch (contentType) {
                    case CONTENT_TYPE_PHOTO:
                        showToast(R.string.sending_image_error);
                        FileUtils.deleteFileNoCheck(filePath);
                        break;
                    case CONTENT_TYPE_VIDEO:
                        showUploadingSnackbar(R.string.sending_video_error);
                        break;
                    case CONTENT_TYPE_AUDIO:
                        showUploadingSnackbar(R.string.sending_audio_error);
                        break;
                }
            }

            @Override
            public void onSendProgress(int progress) {
            }
        }, filePath, contentType);
        SendPacketService.getInstance().sendPacket(packet, mFilesQueueId);
    }

    /**
     * This is step two. It builds an event packet stamped with the current time, the alarm and
     * event codes, the latest position strings, the beacon string, the user's numeric id and the
     * battery level, then queues it on the events queue. Callers here set exactly one of photoId,
     * videoId, message or audioId. The listeners pick the toast from the first non-empty one in
     * that order, and if all four are empty there is no toast.
     */
    public void sendEvent(final String photoId, final String videoId, final String message, final String audioId) {
        // Uses an empty string when BeaconTrackingService has no current beacon.
        String beaconString = BeaconTrackingService.beacon != null ? BeaconTrackingService.getBeaconString(BeaconTrackingService.beacon) : "";
        mPacketId = RenvaTroApplication.getAppContext().getPacketid();//Contiene el id de paquete de enviar evento
        mPacketSeq = RenvaTroApplication.getAppContext().getPacketSeq();//Contiene la secuencia de paquete de enviar evento
        EventPacket packet = new EventPacket(new SendPacketServiceListener() {
            @Override
            public void onSendComplete(String packetId, long queueId, String response) {
                // The uploading snackbar is dismissed only on success. On failure it stays until
                // its own long timeout runs out.
                hideUploadingSnackbar();
                if (!photoId.equals("")) {
                    showToast(R.string.sending_image_ok);
                } else if (!videoId.equals("")) {
                    showToast(R.string.sending_video_ok);
                } else if (!message.equals("")) {
                    showToast(R.string.sending_text_ok);
                } else if (!audioId.equals("")) {
                    showToast(R.string.sending_audio_ok);
                }
            }

            @Override
            public void onSendFailed(final String packetId, final long queueId) {
                if (!photoId.equals("")) {
                    showToast(R.string.sending_image_error);
                } else if (!videoId.equals("")) {
                    showToast(R.string.sending_video_error);
                } else if (!message.equals("")) {
                    showToast(R.string.sending_text_error);
                } else if (!audioId.equals("")) {
                    showToast(R.string.sending_audio_error);
                }
            }

            @Override
            public void onSendProgress(int progress) {
            }
        }, new Date().getTime(), mAlarm, mPacketId, mPacketSeq, mCode, RenvaTroApplication.getAppContext().getAccountId(), RenvaTroApplication.getAppContext().getDeviceId_2(),
                mStringLatitude, mStringLongitude, mStringAccuracy, mStringPositionSource, "VCMU", photoId, "", beaconString, message, RenvaTroApplication.getAppContext().getUser_2().getNumericId(), audioId, "", "", ToolBox.getBatteryLevel(this), videoId);

        SendPacketService.getInstance().sendPacket(packet, mQueueId);
    }

    @Override
    public void showToast(int stringId) {
        Toast.makeText(this, getResources().getString(stringId), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final @NonNull String[] permissions,
                                           final @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each case reads only grantResults[0]; the requests made in this class ask for one
        // permission each. An empty array means the request was interrupted, so nothing is
        // retried. In most cases a grant reruns the action that asked, and a denial shows the
        // snackbar that links to the app settings.
        switch (requestCode) {
            case 34: // location updates permission
                if (grantResults.length <= 0) {
                    Log.i(TAG, "User interaction was cancelled.");
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mPresenter.checkPermissionsAndStartLocationUpdates();
                } else {
                    showSnackbarPermission();
                }
                break;
            case 1320: // camera permission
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
            case REQUEST_LOCATION_PERMISSION:
                if (grantResults.length <= 0) {
                    Log.i(TAG, "User interaction was cancelled.");
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "Permission granted");
                    openGPS();
                } else {
                    showSnackbarPermission();
                }
                break;
            case REQUEST_READ_EXTERNAL_PERMISSION:
                if (grantResults.length <= 0) {
                    Log.i(TAG, "User interaction was cancelled.");
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "Permission granted, updates requested, starting location updates");
                    checkPermissionsAndChoosePhotoFromGallary();
                } else {
                    showSnackbarPermission();
                }
                break;
            // For code 200 a grant triggers nothing here; only a denial is reported.
            case 200: // storage permission
                if (grantResults.length <= 0) {
                    Log.i(TAG, "User interaction was cancelled.");
                } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showSnackbarPermission();
                }
        }
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void stateIsArrival() {
        // Re-reads the assignment's state to set the buttons, so the new state must already be on
        // mCurrentAssign for arrival to switch them.
        checkButtonsState();
        showToast(R.string.ok_changing_assign_state);
    }

    private void showSnackbarPermission() {
        // Offers a shortcut to this app's system details screen, where the user can grant the
        // denied permission.
        showSnackbarLong(R.string.permission_denied_explanation,
                R.string.settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setAction(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package",
                                getPackageName(), null);

                        // Sets the data for the intent as a location specifier.
                        intent.setData(uri);

                        // If this Activity isn't launched from a context, and is using FLAG_ACTIVITY_NEW_TASK
                        // to launch an Activity from outside of an Activity context.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
    }

    private void showSnackbarLong(int mainTextStringId, int actionStringId,
                                  View.OnClickListener listener) {
        Snackbar.make(
                findViewById(android.R.id.content),
                getResources().getString(mainTextStringId),
                Snackbar.LENGTH_LONG)
                .setAction(getString(actionStringId), listener).show();
    }


    private void showUploadingSnackbar(int stringId) {
        // Keeps the latest snackbar so hideUploadingSnackbar can dismiss it. Each call replaces
        // the previous reference.
        mUploadingSnackbar = Snackbar.make(findViewById(android.R.id.content), getString(stringId), Snackbar.LENGTH_LONG);
        mUploadingSnackbar.show();
    }

    private void hideUploadingSnackbar() {
        if (mUploadingSnackbar != null) {
            mUploadingSnackbar.dismiss();
        }
    }

    @Override
    public void showLoading() {
        super.showLoading();
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
    }

    void showCommentDialog() {
        // The written text comes back through onCommentWritten.
        CommentDialogFragment dialogFragment = CommentDialogFragment.newInstance();
        dialogFragment.show(getSupportFragmentManager(), null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the photo path that onCreate restores, so a pending camera result survives the
        // activity being rebuilt.
        outState.putString(SAVE_PARAM_PHOTOPATH, mPresenter.getCurrentPhotoPath());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCommentWritten(String comments) {
        // Empty comments are ignored. Any other text is sent as the message argument of an event
        // that has no file.
        if (!comments.equals("")) {
            showUploadingSnackbar(R.string.sending_text);
            sendEvent("", "", comments, "");
        }
    }

    public void showGenericError() {
        Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
    }

    public void checkPermissionsAndChoosePhotoFromGallary() {
        // Without read storage permission it asks for it. The grant in onRequestPermissionsResult
        // calls this method again, which then opens the image picker.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(galleryIntent, REQUEST_PICK_PHOTO);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_READ_EXTERNAL_PERMISSION);
        }
    }

    private void showAssignCancelledDialog() {
        CustomOneBtnDialogFragment dialogFragment = CustomOneBtnDialogFragment.newInstance(getString(R.string.attention), getString(R.string.this_cancel_assign), getString(R.string.ok));
        dialogFragment.show(getSupportFragmentManager(), null);
    }

    /**
     * Delivered on the main thread while the activity is registered, between onStart and onStop.
     * Only a cancellation for this screen's assignment id shows the dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAssignCancellEvent(CancelledAsignEvent assign) {
        if (assign.assignId.equals(mCurrentAssign.getId())) {
            showAssignCancelledDialog();
        }
    }

    @Override
    public void onBtnClick() {

    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private void showKey() {
        // The filter is a JSON array with one property/value pair on the account id; for account
        // 42 it reads [{"property":"lla_iidcuenta","value":"42"}]. The loading indicator shown
        // here is hidden by keysCallback on every outcome.
        if (keyJson == null) {
            String asignCuenta = "[{\"property\":\"lla_iidcuenta\",\"value\":\"" + mCurrentAssign.getRecIidcuenta() + "\"}]";
            mKeysCall = ServiceGenerator.getAssignService().getAssignsKeys(asignCuenta);
            showLoading();
            mKeysCall.enqueue(keysCallback);
        } else {
            showDialogKey();
        }
    }

    private void showContacts(){
        // Passes the whole assignment to the contacts screen under the same EXTRA_ASSIGN key.
        Intent  intent = new Intent(this, ContactsActivity.class);
        intent.putExtra(EXTRA_ASSIGN, mCurrentAssign);
        startActivity(intent);
    }

    private void showPictureActivity(){
        Intent  intent = new Intent(this, PictureActivity.class);
        // An empty account photo shows a toast, but the screen still opens without that extra. A
        // null value is not equal to "", so it is passed through as a null extra, both here and in
        // the checks below.
        if(Objects.equals(mCurrentAssign.getCueCFoto(), "")) {
            Toast.makeText(this, R.string.no_account_photo, Toast.LENGTH_LONG).show();
        }
        else
            intent.putExtra(ACCOUNT_PHOTO, mCurrentAssign.getCueCFoto());

        if(!Objects.equals(mCurrentAssign.getUsuCimagen(), ""))
                intent.putExtra(ACCOUNT_USER_PHOTO, mCurrentAssign.getUsuCimagen());

        if(!Objects.equals(mCurrentAssign.getUsuCimagenPatente(), ""))
                intent.putExtra(ACCOUNT_USER_PHOTO_PATENT, mCurrentAssign.getUsuCimagenPatente());

        if(!Objects.equals(mCurrentAssign.getUsuCPatente(), "")){
                intent.putExtra(ACCOUNT_USER_PATENT, mCurrentAssign.getUsuCPatente());
        }
        startActivity(intent);
    }

    private void showDialogKey() {

        // Formats four string members of the cached row onto separate lines with blank lines
        // between them. keyJson must not be null; showKey and keysCallback check this before
        // calling.
        String s = String.format("Nombre: %s\n\nUbicación: %s\n\nResponsable: %s\n\nTel: %s",
                keyJson.get("lla_cdescripcion").getAsString(),
                keyJson.get("lla_cubicacion").getAsString(),
                keyJson.get("lla_responsable").getAsString(),
                keyJson.get("lla_cnumero").getAsString());

        CustomOneBtnDialogFragment dialogFragment = CustomOneBtnDialogFragment.newInstance(getString(R.string.assign_key),
                s,
                getString(R.string.ok));
        dialogFragment.show(getSupportFragmentManager(), null);
    }

    private void openGPS() {

        // Needs fine location permission first, and the grant in onRequestPermissionsResult calls
        // this method again. The coordinates are the assignment's parsed strings. For latitude
        // 10.5 and longitude -20.25 the second URI is google.navigation:q=10.5,-20.25.
        GeoPoint destinyPoint = new GeoPoint(Double.parseDouble(mCurrentAssign.getLatitude()), Double.parseDouble(mCurrentAssign.getLongitude()));
        double latitude = destinyPoint.getLatitude();
        double longitude = destinyPoint.getLongitude();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            //Request location permission:
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    // This request code is returned in onRequestPermissionsResult() so we can know if it was our permissions request
                    REQUEST_LOCATION_PERMISSION);
        } else {
            Log.d(TAG, "getLocation: permissions granted");
            try {
                String uriKey = "waze://?ll=" + latitude + ", " + longitude + "&navigate=yes";
                Uri uri = Uri.parse(uriKey);
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                intent.setPackage("com.waze");

                String uriKeyG = "google.navigation:q=" + latitude + "," + longitude;
                Uri gmmIntentUri = Uri.parse(uriKeyG);

                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");

                // Builds a chooser around the intent tied to one navigation package and offers the
                // other package's intent as an extra initial entry. The user can pick either app.
                Intent tuIni = Intent.createChooser(mapIntent, getResources().getString(R.string.chooseGPS));
                tuIni.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { intent});
                startActivity(tuIni);

            } catch (ActivityNotFoundException ex) {
                // If the chooser cannot start, this falls back to a plain view intent with no
                // package, so any app that handles the navigation URI can open it.
                String uriKeyG = "google.navigation:q=" + latitude + "," + longitude;
                Intent iGPS = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uriKeyG));
                startActivity(iGPS);
            }
        }
    }
}
