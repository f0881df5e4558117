/*
 * Runs the screen where a guard composes a news report: a text message, a voice note, a photo, a
 * gallery image or a press-and-hold video, plus QR and NFC actions and shortcuts for SOS, phone
 * and messaging. onCreate opens a send queue, builds RoundReportPresenter and wires the widgets.
 * It then passes the activity to the presenter as its view, its location wrapper and its
 * voice-recording host. Touch and click handlers only forward gestures to the presenter. The
 * presenter answers through the view-contract methods, which use numeric status codes to enable
 * buttons, change labels and show snackbars, and attach or remove the video preview fragment.
 * Activity and permission results are handed to the presenter unchanged, and onDestroy detaches
 * the view.
 */
package com.renvatro.android.vigicontrol.features.roundreport;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.alarm.AlarmsMapActivity;
import com.renvatro.android.vigicontrol.features.base.RenvaTroActivity;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.features.videorecord.VideoRecordFragment;
import com.renvatro.android.vigicontrol.helper.location.LocationTimeWrapper;
import com.renvatro.android.vigicontrol.helper.locationold.CustomLocationManager;
import com.renvatro.android.vigicontrol.helper.locationold.LocationManagerDelegate;
import com.renvatro.android.vigicontrol.helper.picture.PictureWrapper;
import com.renvatro.android.vigicontrol.service.connectivity.impl.JsonPostPacketSender;
import com.renvatro.android.vigicontrol.service.connectivity.impl.SendPacketService;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;
import com.renvatro.android.vigicontrol.utils.AppParams;
import com.renvatro.android.vigicontrol.utils.Constants;
import com.renvatro.android.vigicontrol.utils.ReverseGeocoder;
import com.renvatro.android.vigicontrol.utils.ReverseGeocoderListener;
import com.renvatro.android.vigicontrol.utils.ToolBox;
import com.renvatro.android.vigicontrol.utils.Utils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the passive view for RoundReportPresenter, as a location and reverse-geocoding callback
 * target, and as the listener that receives completion, error and timeout events from the embedded
 * VideoRecordFragment.
 */
public class RoundReportActivity extends RenvaTroActivity
        implements
        RoundReportViewContract,
        LocationManagerDelegate,
        ReverseGeocoderListener,
        VideoRecordFragment.OnVideoFragmentListener{

    private static final String TAG = "@-RoundRepAct";
    private static final long LOCATION_UPDATE_INTERVAL = 10000;

    private static final int QRCODE_REQUEST = 1000;
    private static final int NFC_REQUEST = 1001;

    /**
     * Created in onCreate and released in onDestroy through dropView; it holds the report state,
     * including the message text, which updateMessageLength pushes to it on every edit.
     */
    private RoundReportPresenter mPresenter;

    private String alarm;

    private boolean isFirstLocation = true;

    /**
     * Id returned by SendPacketService.createQueue for this screen's queue of JSON posts to the
     * events endpoint.
     */
    private long mQueueId;
    private String latitude = "0.0";
    private String longitude = "0.0";
    private String accuracy = "0";
    private String positionSource = "OFF";
    /**
     * Replaced in onCreate by the application's news alarm code; the initial value only applies
     * until then.
     */
    private String mCode = "VCMU";
    private String mCancelCode;
    private String mAlarm = "VCMU";
    protected ImageButton buttonVoiceMessage;
    private Button buttonCancelar;
    private Button buttonFinReporte;
    protected ImageButton buttonCamara;
    /**
     * Set back to true when the reverse geocoder answers "N/A1" or "N/A2", which also keeps
     * location updates running.
     */
    protected boolean addressNeedMorePrecision = true;
    /**
     * Shown after the approximate-address prefix until onReverseGeocoderAsyncTaskFinished stores a
     * real result here.
     */
    protected String address = "N/A";
    LocationTimeWrapper mLocationTimeWrapper;
    RelativeLayout contenedorFlechas;
    ReverseGeocoder directionsTask;
    private  File file;
    private TextView textViewAddress;
    private ScrollView scrollView;
    RelativeLayout messageContent;

    private VideoRecordFragment mVideoFragment;
    private FrameLayout mFrameVideoPreview;
    EditText message;
    TextView messageLength;
    private Snackbar mSnackbar;

    private long lastTimeVideoAction = 0;
    private static final long DEAD_VIDEO_TIME = 1000; //One sec

    private boolean isScrollable = true;
    /**
     * Returning isScrollable from onTouch means the listener consumes the touch while the flag is
     * true, so the view it is set on does not scroll; false lets the event through to the view.
     */
    private View.OnTouchListener disableScrollListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return isScrollable;
        }
    };
    /**
     * Elapsed voice-recording time in seconds; the voice button resets it to 0 on each press, and
     * showRecordingTime formats it.
     */
    long recordingTime;
    RelativeLayout layoutRecording;
    TextView textRecording;


    private static final int CAMERA_REQUEST = 1888;



    @Override
    protected void onCreate(Bundle savedInstance) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstance);
        setContentView(R.layout.round_map);

        // The queue has to exist before the presenter starts, so that reports built on this screen
        // have a queue id to be sent with.
        mQueueId = SendPacketService.getInstance().createQueue(new JsonPostPacketSender(AppParams.REST_EVENTS));
        this.mPresenter = new RoundReportPresenter(new PictureWrapper(this));
        findAndInitViews();
        // The view is handed over only after findAndInitViews, so any presenter callback into
        // sendViewStatus or the snackbar methods finds its widgets already assigned.
        mPresenter.takeView(this);
        mPresenter.setLocationWrapper(this);
        mPresenter.setVoiceRecord(this);

        // Resets the application-level packet sequence each time this screen is created, so every
        // report starts its own count.
        RenvaTroApplication.getAppContext().resetPacketSeq();


        // The report uses the news alarm code and the ROUND_NEWS type, unlike the SOS long press,
        // which passes the SOS codes to AlarmsMapActivity.
        mCode = RenvaTroApplication.getAppContext().getNewsAlarmCode();
        alarm = Constants.ROUND_NEWS;

        this.setBackgroundImage();

        // Looked up after findAndInitViews; this works because the voice button listener reads
        // these views only when a touch arrives, which is after onCreate has returned.
        layoutRecording = (RelativeLayout) findViewById(R.id.layoutRecording);
        textRecording = (TextView) findViewById(R.id.textRecording);
    }

    /**
     * Splits the seconds into minutes and zero-padded seconds, e.g. 75 gives "1:15" and 65 gives
     * "1:05"; minutes are not padded, so 600 gives "10:00".
     */
    private void showRecordingTime(){
        long min = recordingTime/60;
        long seg = recordingTime%60;
        String textoSeg = seg > 9 ? String.valueOf(seg) : "0" + seg;
        textRecording.setText(getResources().getString(R.string.recording) + " " + min +":" + textoSeg);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void findAndInitViews(){
        this.scrollView = (ScrollView) findViewById(R.id.scrollView);
        this.messageContent = (RelativeLayout) findViewById(R.id.messageContent);
        this.mFrameVideoPreview = (FrameLayout) findViewById(R.id.act_roundmap_frame_video_preview);
        this.contenedorFlechas =  (RelativeLayout) findViewById(R.id.contenedorFlechas);
        // Tapping the arrow container toggles the bottom button bar between GONE and VISIBLE and
        // swaps the arrow background to match.
        this.contenedorFlechas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RelativeLayout botonera = (RelativeLayout) findViewById(R.id.botonera);
                if(botonera.getVisibility() == View.GONE) {
                    botonera.setVisibility(View.VISIBLE);
                    contenedorFlechas.setBackgroundResource(R.drawable.menu_inferior_off_ns);
                } else {
                    botonera.setVisibility(View.GONE);
                    contenedorFlechas.setBackgroundResource(R.drawable.menu_hide_min);
                }
            }
        });

        RelativeLayout contenedorSOS = (RelativeLayout) findViewById(R.id.contenedorSOS);

        TextView txtRouteTitle = (TextView) findViewById(com.renvatro.android.cleanapp.R.id.txtRouteTitle);
        // The title comes from the configuration JSON in shared preferences under
        // "btnHomeNovedadesNombre", with R.string.novedad when the key is absent; if the stored
        // text is not valid JSON, the exception is printed and the title keeps its layout text.
        try {
            JSONObject objBtnNames = new JSONObject(SharedPreferencesRepository.getConfig());
            txtRouteTitle.setText(objBtnNames.optString("btnHomeNovedadesNombre", getString(R.string.novedad)));
        } catch(JSONException e) {
            e.printStackTrace();
        }

        // A long press on SOS vibrates for 500 ms and opens AlarmsMapActivity with the SOS alarm
        // code, its cancel code and the SOS alarm type; returning false leaves the long click
        // unconsumed.
        contenedorSOS.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                v.vibrate(500);
                Intent intent = new Intent(RoundReportActivity.this, AlarmsMapActivity.class);
                intent.putExtra("code", RenvaTroApplication.getAppContext().getSosAlarmCode());
                intent.putExtra("cancelCode", RenvaTroApplication.getAppContext().getSosCancelAlarmCode());
                intent.putExtra("alarm", Constants.SOS);
                startActivity(intent);
                return false;
            }
        });

        RelativeLayout contenedorContacto = (RelativeLayout) findViewById(R.id.contenedorContacto);

        contenedorContacto.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                v.vibrate(500);
                // ACTION_CALL needs the CALL_PHONE permission, so a SecurityException or a missing
                // dialer is caught and logged instead of closing the screen; the number is logged
                // before the attempt.
                try {
                    LogRepository.addLog("CLICK PHONE CALL TO: " + RenvaTroApplication.getAppContext().getCallAlarmNumber());
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + RenvaTroApplication.getAppContext().getCallAlarmNumber()));

                    startActivity(intent);

                } catch(ActivityNotFoundException | SecurityException activityException) {
                    Log.e("Calling a Phone Number", "Call failed", activityException);
                }
                return false;
            }
        });


        textViewAddress = (TextView) findViewById(R.id.textViewAddress);


        // Fills the label only when the layout leaves it empty; at this point address is still its
        // initial value.
        if(textViewAddress.getText().toString().equals("")) {
            String text = getResources().getString(R.string.address_aprox) + " " + this.address;
            textViewAddress.setText(text);
        }

        buttonFinReporte = (Button) findViewById(R.id.buttonFinReporte);
        // Stays disabled until the presenter sends status 503 through sendViewStatus; statuses 504
        // and 511 and the start of a voice recording disable it again.
        buttonFinReporte.setEnabled(false);


        buttonFinReporte.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Vibrator v = (Vibrator) (getSystemService(VIBRATOR_SERVICE));
                v.vibrate((500));
                // The long press is the only way to submit; the presenter decides whether the
                // report is ready and sends it.
                mPresenter.checkBtnReportAndSend(RoundReportActivity.this);
                return false;
            }
        });

        buttonCamara = (ImageButton) findViewById(R.id.buttonCamara);

        buttonCamara.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any exception from the presenter while preparing the camera becomes a
                    // generic error toast, so the screen stays open.
                    mPresenter.checkPermissionsAndTakePicture();
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(R.string.error);
                }
            }
        });

        ((Button) findViewById(R.id.buttonNFC)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.launchNFC(RoundReportActivity.this);
            }
        });

        ((Button) findViewById(R.id.buttonQR)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.startQRActivity(RoundReportActivity.this);
            }
        });

        ImageButton buttonVideo = (ImageButton) findViewById(R.id.buttonVideo);
        buttonVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Press-and-hold recording: ACTION_DOWN starts only when the status is 100, and release,
        // cancel or outside stops only when it is 101. setVideoFragment sets 101 and
        // removeVideoFragment sets 100, so repeated events cannot start or stop twice. Returning
        // true on ACTION_DOWN is what keeps later events of the same gesture coming to this
        // listener.
        buttonVideo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
                // video status: 100 = no recording in progress, 101 = recording
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        if(mPresenter.getVideoStatus() == 100) {
                            mPresenter.startVideoRecording(RoundReportActivity.this);
                        }
                        break;
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (mPresenter.getVideoStatus() == 101) {
                            mPresenter.stopVideoRecording();
                        }
                        return false;
                }
                return true;
            }
        });

        ImageButton buttonGallery = (ImageButton) findViewById(R.id.buttonGallery);

        buttonGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.checkPermissionsAndChoosePhotoFromGallary();
            }
        });

        // The gallery button is hidden when the application reports the camera-roll setting as 0.
        if (RenvaTroApplication.getAppContext().getCarreteHabilitado() == 0 ) {
            buttonGallery.setVisibility(View.GONE);
        }

        buttonVoiceMessage = (ImageButton) findViewById(R.id.buttonVoiceMessage);
        // A disabled button swallows the gesture without recording. On press the handler vibrates
        // for 200 ms, resets the timer to 0:00, shows the recording overlay and disables the
        // cancel and finish buttons. Those two stay disabled until sendViewStatus receives 501 and
        // 503. Any release, cancel or outside event ends the recording.
        buttonVoiceMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if(!buttonVoiceMessage.isEnabled()) return true;

                Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        vibrator.vibrate(200);
                        view.setPressed(true);
                        recordingTime = 0;
                        showRecordingTime();
                        layoutRecording.setVisibility(View.VISIBLE);
                        buttonCancelar.setEnabled(false);
                        buttonFinReporte.setEnabled(false);
                        mPresenter.startRecordingVoiceMessage(RoundReportActivity.this);
                        break;
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        userFinishedRecording();
                        return false;
                }
                return true;
            }

        });
        ImageButton btPhone = (ImageButton) findViewById(R.id.buttonPhone);
        btPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + RenvaTroApplication.getAppContext().getCallAlarmNumber()));

                // Without the CALL_PHONE permission the tap returns silently; no permission
                // request is made here.
                if (ActivityCompat.checkSelfPermission(RoundReportActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                startActivity(intent);
            }
        });



        ImageButton sendMail = (ImageButton) findViewById(R.id.buttonMail);
        sendMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Passes an empty text and the alarm number to ToolBox.sendSMS.
                String PhoneNumber = RenvaTroApplication.getAppContext().getCallAlarmNumber();
                String text = "";

                ToolBox.sendSMS(RoundReportActivity.this,text, PhoneNumber);
            }
        });


        message = (EditText) findViewById(R.id.editTextMessage);
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("message")) {
            // The preset text is set before the TextWatcher is added, so no watcher callback runs
            // while messageLength is still unassigned.
            message.setText(getIntent().getExtras().getString("message"));
        }
        message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Both watcher callbacks update the counter and the presenter, so each edit pushes
                // the text twice.
                updateMessageLength();
            }

            @Override
            public void afterTextChanged(Editable e) {
                updateMessageLength();
            }
        });
        messageLength = (TextView) findViewById(R.id.labelLength);
        // An explicit first call syncs the counter and the presenter with any text preloaded from
        // the intent extra.
        updateMessageLength();


        buttonCancelar = (Button) findViewById(R.id.buttonCancelarReporte);


        buttonCancelar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                v.vibrate(500);

                // A long press on cancel closes the screen without sending anything.
                finish();

                return false;
            }
        });

    }

    /**
     * Shows the length against a fixed 500, e.g. a 42-character message shows "42/500", and hands
     * the full text to the presenter each time.
     */
    protected void updateMessageLength(){
        String msgLength = message.getText().length() + "/500";
        messageLength.setText(msgLength);
        mPresenter.setMessage(message.getText().toString());
    }

    /**
     * Clears the pressed state and hides the overlay before the presenter finishes the recording.
     */
    private void userFinishedRecording() {
        buttonVoiceMessage.setPressed(false);
        layoutRecording.setVisibility(View.GONE);
        mPresenter.finishRecordingVoiceMessage(this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request code goes to the presenter, which interprets the camera, gallery and other
        // results it asked for.
        mPresenter.onActivityResult(this, requestCode,resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mPresenter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // dropView runs after super.onDestroy and releases the presenter's link to this destroyed
        // activity.
        mPresenter.dropView();
    }


    /**
     * Stores and shows the geocoded address. When the geocoder still has a listener and the answer
     * is "N/A1" or "N/A2", it flags that more precision is needed and keeps location updates
     * running. Any other answer, or a geocoder without a listener, stops the updates.
     */
    @Override
    public void onReverseGeocoderAsyncTaskFinished(final String result) {
        this.address = result;
        String text = getResources().getString(R.string.address_aprox) + " " + result;
        textViewAddress.setText(text);


        if(this.directionsTask.getListener() != null) {
            if(result.equals("N/A1") || result.equals("N/A2")){
                this.addressNeedMorePrecision = true;
            } else {
                this.mLocationTimeWrapper.stopLocationUpdates();
            }
        } else {
            this.mLocationTimeWrapper.stopLocationUpdates();
        }
    }

    /**
     * The snackbar's action opens this app's system settings page, where the user can grant the
     * denied permissions; FLAG_ACTIVITY_NEW_TASK starts that screen in its own task.
     */
    private void showSnackbarPermission() {
        showSnackbarLong(R.string.permission_denied_explanation, R.string.settings, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package",
                        getPackageName(), null);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    private void showSnackbarLong(int resIdMain, int action, View.OnClickListener actionClickListener) {

        // Anchored to the root content view, so it shows regardless of which part of the layout is
        // visible.
        Snackbar.make(findViewById(android.R.id.content),
                getResources().getString(resIdMain),
                Snackbar.LENGTH_LONG)
                .setAction(getString(action), actionClickListener)
                .show();
    }

    @Override
    public void showUploadingSnackbar(int type, int resIdMain, int action) {
        // Code 508 keeps the snackbar in mSnackbar so hideUploadingSnackbar can dismiss it. Code
        // 507 shows a long snackbar whose action only dismisses it, and 506 shows the permission
        // snackbar. Other codes are ignored.
        switch(type) {
            case 508:
                this.mSnackbar = Snackbar.make(findViewById(android.R.id.content),
                        this.getString(resIdMain),
                        Snackbar.LENGTH_LONG);
                this.mSnackbar.show();
                break;
            case 507:
                showSnackbarLong(resIdMain, action, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //does nothing
                    }
                });
                break;
            case 506:
                showSnackbarPermission();
                break;
        }
    }

    @Override
    public void hideUploadingSnackbar() {
        // Only the snackbar from code 508 is tracked; clearing the field makes repeated calls
        // no-ops.
        if(this.mSnackbar != null && this.mSnackbar.isShown()) {
            this.mSnackbar.dismiss();
            this.mSnackbar = null;
        }
    }

    @Override
    public void showToast(int resId) {
        Toast.makeText(
                this,
                getResources().getString(resId),
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void showLoader(boolean show) {
        if(show) {
            // showLoading and hideLoading come from RenvaTroActivity.
            this.showLoading();
        } else {
            this.hideLoading();
        }
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void changeIconSendStatus(int resId) {

    }

    @Override
    public void sendViewStatus(int status, String message) {
        // Maps presenter statuses to widgets. 501 and 502 enable and disable cancel, 503 and 504
        // do the same for finish, and 505 shows message as the address. 509 replaces the recording
        // label with message, and 510 re-enables the voice button. 511 shows the address error and
        // disables finish. Unlisted codes change nothing.
        switch(status) {
            case 501:
                buttonCancelar.setEnabled(true);
                break;
            case 502:
                buttonCancelar.setEnabled(false);
                break;
            case 503:
                buttonFinReporte.setEnabled(true);
                break;
            case 504:
                buttonFinReporte.setEnabled(false);
                break;
            case 505:
                String text = getResources().getString(R.string.address_aprox) + " " + message;
                textViewAddress.setText(text);
                break;
            case 509:
                String newText = getResources().getString(R.string.recording) + " " + message;
                textRecording.setText(newText);
                break;
            case 510:
                buttonVoiceMessage.setEnabled(true);
                buttonVoiceMessage.setClickable(true);
                break;
            case 511:
                String error = getResources().getString(R.string.address_error);
                textViewAddress.setText(error);
                buttonFinReporte.setEnabled(false);
                break;
        }
    }


    @Override
    public void setVideoFragment(String cameraModel) {
        // INVISIBLE hides the message area but keeps its space in the layout, while the preview
        // frame takes the screen.
        messageContent.setVisibility(View.INVISIBLE);
        mFrameVideoPreview.setVisibility(View.VISIBLE);
        mVideoFragment = VideoRecordFragment.newInstance(cameraModel, false);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.act_roundmap_frame_video_preview, mVideoFragment)
                .commit();

        // Marks recording as in progress, so the next release of the video button calls
        // stopVideoRecording.
        mPresenter.setVideoStatus(101);
    }


    @Override
    public void removeVideoFragment() {

        // The views are restored before stopping, so the message area returns even if stopping
        // throws.
        mFrameVideoPreview.setVisibility(View.GONE);
        messageContent.setVisibility(View.VISIBLE);

        if(mVideoFragment != null) {

            try {
                // If stopRecording or the commit throws IllegalStateException, the exception is
                // only printed; the status then stays 101 and the fragment reference is kept.
                mVideoFragment.stopRecording();
                mPresenter.setVideoStatus(100);
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .remove(mVideoFragment)
                        .commit();
                mVideoFragment = null;
            }catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onVideoRecordComplete() {
        // The finished clip is passed to the presenter, which owns the report content.
        mPresenter.videoRecordComplete();
    }

    @Override
    public void onVideoRecordError() {
        // A recording error shows a toast and then goes through the same stop path as a button
        // release.
        showToast(R.string.video_recording_error_android);
        mPresenter.stopVideoRecording();
    }

    @Override
    public void locationManagerFinshedWithCoords(CustomLocationManager locationManager, Double latitude, Double longitude, float accuracy, String locationString) {

    }

    @Override
    public void onVideoTimeComplete() {
        // Reaching the fragment's time limit ends recording just as releasing the button does.
        mPresenter.stopVideoRecording();
    }

    @Override
    public void onVideoCancelBeforeStart() {
        // Tells the user to keep the button held when the fragment reports that recording was
        // cancelled before it started.
        showToast(R.string.hold_btn_record);
    }

    /**
     * Not calling super keeps the back key from closing the screen; it is left through the cancel
     * long press or through finishActivity.
     */
    @Override
    public void onBackPressed(){

    }



}
