/*
 * Collects a round report: a typed message, photos from the camera or gallery, voice notes,
 * videos, a scanned QR or NFC code and the device position. It turns them into one EventPacket
 * plus one FilePacket per media file, all queued on the application object. Media results arrive
 * through onActivityResult, finishRecordingVoiceMessage and videoRecordComplete. Each adds a
 * FilePacket to fileList and a file name to the matching name list, which sendReport joins into
 * slash-separated strings. Position flows from setLocationWrapper through mMyLocationCallback into
 * string fields and a reverse-geocode task, whose result decides whether location updates stop.
 * Every view call is null-guarded because callbacks can fire after dropView has detached the view.
 */
package com.renvatro.android.vigicontrol.features.roundreport;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.base.BasePresenter;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.features.dialogs.NfcDialog;
import com.renvatro.android.vigicontrol.features.videorecord.VideoRecordFragment;
import com.renvatro.android.vigicontrol.helper.FileUtils;
import com.renvatro.android.vigicontrol.helper.VoiceRecorderHelper;
import com.renvatro.android.vigicontrol.helper.location.LocationTimeWrapper;
import com.renvatro.android.vigicontrol.helper.location.LocationWrapper;
import com.renvatro.android.vigicontrol.helper.location.MyLocationCallback;
import com.renvatro.android.vigicontrol.helper.picture.PictureUtils;
import com.renvatro.android.vigicontrol.helper.picture.PictureWrapper;
import com.renvatro.android.vigicontrol.service.connectivity.impl.EventPacket;
import com.renvatro.android.vigicontrol.service.connectivity.impl.FilePacket;
import com.renvatro.android.vigicontrol.service.impl.BeaconTrackingService;
import com.renvatro.android.vigicontrol.utils.Constants;
import com.renvatro.android.vigicontrol.utils.ReverseGeocoder;
import com.renvatro.android.vigicontrol.utils.ReverseGeocoderListener;
import com.renvatro.android.vigicontrol.utils.ToolBox;
import com.renvatro.android.vigicontrol.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Implements ReverseGeocoderListener so the ReverseGeocoder tasks started in the location callback
 * report back to onReverseGeocoderAsyncTaskFinished.
 */
public class RoundReportPresenter implements BasePresenter<RoundReportViewContract>, ReverseGeocoderListener {

    public static final String TAG = "@-" + RoundReportPresenter.class.getSimpleName();

    private static final int QRCODE_REQUEST = 1000;
    private static final int NFC_REQUEST = 1001;
    /**
     * Despite the name, this code is matched in onActivityResult for a picture chosen from the
     * gallery; camera captures arrive under PictureWrapper.REQUEST_CAPTURE_IMAGE.
     */
    private static final int CAMERA_REQUEST = 1888;
    /**
     * When this permission is granted, onRequestPermissionsResult reopens the gallery chooser.
     */
    private static final int REQUEST_READ_EXTERNAL_PERMISSION = 1987;
    private File file;
    private RoundReportViewContract view;

    /**
     * MIME types stamped on each FilePacket according to which kind of media produced it.
     */
    public static final String CONTENT_TYPE_PHOTO = "image/jpeg";
    public static final String CONTENT_TYPE_VIDEO = "video/mp4";
    public static final String CONTENT_TYPE_AUDIO = "audio/3gpp";

    private PictureWrapper mPictureHelper;
    /**
     * Every attached media file in attach order, holding full paths; sendReport queues each one,
     * and a non-empty list lets a report be sent without a message.
     */
    private ArrayList<FilePacket> fileList;

    private VoiceRecorderHelper mVoiceRecorderHelper;

    private Handler mRecordingTimerHandler;

    /**
     * Seconds counted by mRecordingVoiceTimerRunnable for the current voice note; reset to 0 when
     * recording finishes.
     */
    private int mRecordingTime = 0;

    /**
     * The reverse-geocode task in flight, replaced whenever a precise enough fix arrives while
     * addressNeedMorePrecision is set.
     */
    private ReverseGeocoder directionsTask;

    private LocationWrapper mLocationWrapper;
    /**
     * Non-null exactly while gpsReceiver is registered, so dropView unregisters it once and then
     * clears it.
     */
    private Context mReceiverContext;
    /**
     * Milliseconds handed to LocationTimeWrapper as the update interval (10 s).
     */
    private static final long LOCATION_UPDATE_INTERVAL = 10000L;
    private Location myLocation;

    /**
     * Only stored and returned here; callers switch it between VIDEO_IDLE and VIDEO_CAPTURING.
     */
    private int videoStatus = VIDEO_IDLE;
    private VideoRecordFragment mVideoRecordFragment;
    private String videoPath;

    /**
     * Stays true until the first fix; it decides whether the finish button is re-enabled after a
     * voice recording.
     */
    private boolean isFirstLocation = true;

    /**
     * These defaults go into the event unchanged if no fix ever arrives.
     */
    private String latitude = "0.0";
    private String longitude = "0.0";
    private String accuracy = "0";
    private String positionSource = "OFF";
    private String address;
    /**
     * While true, the next fix more accurate than 50 m starts a reverse-geocode; cleared when one
     * starts and set again when the result is "N/A1" or "N/A2".
     */
    private boolean addressNeedMorePrecision = true;
    /**
     * Empty strings mean nothing was scanned or typed; a later scan overwrites an earlier one.
     */
    private String qrCode = "";
    private String nfc = "";
    private String message = "";

    private String code;
    private String alarm;
    private int mPacketId;
    private int mPacketSeq;
    private long mQueueId;

    /**
     * These three lists hold bare file names, not paths; sendReport joins them into the event
     * fields.
     */
    private ArrayList<String> videoPaths;

    private ArrayList<String> photoPaths;
    private ArrayList<String> voiceMessagePaths;

    private String mVideoName;
    /**
     * Event identifier read from the application object at construction and sent with the event.
     */
    private int packetid;

    /**
     * Status codes passed to view.sendViewStatus or view.showUploadingSnackbar to tell the view
     * which widget to change.
     */
    public static final int BTN_CANCELAR_ENABLED = 501;
    public static final int BTN_CANCELAR_DISABLED = 502;
    public static final int BTN_FIN_REPORTE_ENABLED = 503;
    public static final int BTN_FIN_REPORTE_DISABLED = 504;
    public static final int TV_ADDRESS_SET_TEXT = 505;
    public static final int SNACKBAR_PERMISSION = 506;
    public static final int SNACKBAR_TEXT = 507;
    public static final int SNACKBAR_NO_ACTION = 508;
    public static final int TV_STATUS_VOICE_REC = 509;
    public static final int RECORDING_RESET = 510;
    public static final int TV_ADDRESS_SET_TEXT_ERROR = 511;
    public static final int LOCATION_SUCCESS = 512;

    /**
     * Values for videoStatus.
     */
    public static final int VIDEO_IDLE = 100;
    public static final int VIDEO_CAPTURING = 101;

    /**
     * Uses the caller's alarm code and type. Reading the packet id and resetting the application's
     * packet sequence means each new presenter starts a fresh sequence.
     */
    public RoundReportPresenter(PictureWrapper pictureHelper, String code, String alarm) {
        this.mPictureHelper = pictureHelper;
        this.photoPaths = new ArrayList<>();
        this.voiceMessagePaths = new ArrayList<>();
        this.videoPaths = new ArrayList<>();

        packetid = RenvaTroApplication.getAppContext().getPacketid();
        RenvaTroApplication.getAppContext().resetPacketSeq();
        this.code = code;
        this.alarm = alarm;
        fileList = new ArrayList<>();
    }

    /**
     * Same setup, but the code comes from getNewsAlarmCode and the alarm type is
     * Constants.ROUND_NEWS.
     */
    public RoundReportPresenter(PictureWrapper pictureHelper) {
        this.mPictureHelper = pictureHelper;
        this.photoPaths = new ArrayList<>();
        this.voiceMessagePaths = new ArrayList<>();
        this.videoPaths = new ArrayList<>();
        packetid = RenvaTroApplication.getAppContext().getPacketid();
        RenvaTroApplication.getAppContext().resetPacketSeq();
        code = RenvaTroApplication.getAppContext().getNewsAlarmCode();
        alarm = Constants.ROUND_NEWS;
        fileList = new ArrayList<>();
    }

    /**
     * Last fix delivered to mMyLocationCallback, null until the first one.
     */
    public Location getMyLocation(){
        return myLocation;
    }

    @Override
    public void takeView(RoundReportViewContract view) {
        this.view = view;
    }

    /**
     * Stops every source of later callbacks before clearing the view: location updates, the
     * recording timer, the geocode task and the providers-changed receiver.
     */
    @Override
    public void dropView() {
        // GPS
        if (mLocationWrapper != null) {
            mLocationWrapper.stopLocationUpdates();
        }

        // Removing all callbacks is what stops the self-reposting recording timer.
        if (mRecordingTimerHandler != null)
            this.mRecordingTimerHandler.removeCallbacksAndMessages(null);

        cancelDirectionTask();

        if (mReceiverContext != null) {
            mReceiverContext.unregisterReceiver(gpsReceiver);
            mReceiverContext = null;
        }


        view = null;
    }

    /**
     * Clears the listener before cancelling. A task that still finishes is then seen with a null
     * listener in onReverseGeocoderAsyncTaskFinished, which stops updates instead of re-arming.
     */
    private void cancelDirectionTask() {
        if (directionsTask != null) {
            directionsTask.setListener(null);
            directionsTask.cancel();
        }
    }

    /**
     * Re-applies the app language, then checks for a ZXing scan first. parseActivityResult returns
     * null for request codes that are not its own, so only then is the switch consulted.
     */
    public void onActivityResult(Context ctx, int requestCode, int resultCode, Intent data) {
        RenvaTroApplication.getAppContext().setLanguage(RenvaTroApplication.getAppContext().getLanguage());
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        if (result != null) {
            String contents = result.getContents();

            // A scan with no contents leaves any earlier QR code in place.
            if (contents != null) {
                Log.d("QR Leido", contents);
                LogRepository.addLog("QR CODE READ: " + contents);
                qrCode = contents;
                if (view != null) {
                    view.showToast(R.string.qr_read_ok);
                }
            }
        } else {
            switch (requestCode) {
                // location settings resolution
                case 1:
                    // After the user accepts the location settings dialog, location updates are
                    // started again.
                    if (resultCode == Activity.RESULT_OK) {
                        mLocationWrapper.checkPermissionsAndStartLocationUpdates();
                    }
                    break;

                case NFC_REQUEST:
                    if (resultCode == Activity.RESULT_OK) {
                        // The NFC dialog returns the read code in the "code" extra; it replaces
                        // any earlier value.
                        String codeNFC = data.getStringExtra("code");
                        LogRepository.addLog("NFC: NFC_REQUEST in RoundReportPresenter, code" + codeNFC);
                        Log.d("NFC", codeNFC);
                        nfc = codeNFC;
                        if (view != null) {
                            view.showToast(R.string.nfc_read_ok);
                        }
                    }
                    break;

                // picture taken with the camera
                case PictureWrapper.REQUEST_CAPTURE_IMAGE:
                    if (resultCode != Activity.RESULT_OK) {
                        break;
                    }
                    // The photo is compressed in place; on failure the file is deleted and nothing
                    // is attached.
                    if (PictureUtils.compressPicture(getCurrentPhotoPath())) {
                        FilePacket newFile = new FilePacket(null, getCurrentPhotoPath(), CONTENT_TYPE_PHOTO);
                        // photoPaths gets only the name for the event text, while the FilePacket
                        // carries the full path for upload.
                        photoPaths.add(getCurrentPhotoName());
                        fileList.add(newFile);
                    } else {
                        FileUtils.deleteFileNoCheck(getCurrentPhotoPath());
                        if(view != null){
                            view.showToast(R.string.processing_image_error);
                        }
                    }
                    break;

                // picture chosen from the gallery
                case CAMERA_REQUEST:
                    if (resultCode == Activity.RESULT_OK) {
                        if (data != null) {
                            Uri tempUri = data.getData();
                            // A null path means the content URI had no readable DATA column; the
                            // pick is dropped with an error toast.
                            String filePhotoPath = getRealPathFromUri(ctx, tempUri);
                            Log.d(TAG, "Photo gallery path: " + filePhotoPath);
                            if (filePhotoPath == null) {
                                if(view != null){
                                    view.showToast(R.string.processing_image_error);
                                }
                                break;
                            }

                            try {
                                // The gallery image is copied into the app directory, and the
                                // copy's path and name are what get attached.
                                File pictureFile = PictureUtils.copyGalleryFileToAppDirectory(filePhotoPath, ctx);
                                Log.d(TAG, "Photo path: " + pictureFile.getParent() + " name: " + pictureFile.getName());

                                FilePacket newFile = new FilePacket(null, pictureFile.getAbsolutePath(), CONTENT_TYPE_PHOTO);
                                photoPaths.add(pictureFile.getName());
                                fileList.add(newFile);


                            } catch (IOException e) {
                                Log.e(TAG, e.toString());
                                if(view != null){
                                    view.showToast(R.string.processing_image_error);
                                }
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The DATA column of the first row, or null when there is no cursor, no row or no such column
     * (PictureWrapper.getRealPathFromUri).
     */
    public String getRealPathFromUri(Context ctx, Uri contentUri) {
        return PictureWrapper.getRealPathFromUri(ctx, contentUri);
    }

    /**
     * Passes on any exception from the picture helper; onRequestPermissionsResult catches it and
     * shows an error toast.
     */
    public void checkPermissionsAndTakePicture() throws Exception {
        mPictureHelper.checkCameraPermissionAndTakePicture();
    }

    public void checkPermissionsAndStartLocationUpdates() {
        mLocationWrapper.checkPermissionsAndStartLocationUpdates();
    }

    public void checkPermissionsAndChoosePhotoFromGallary() {
        mPictureHelper.checkPermissionsAndChoosePhotoFromGallary();
    }

    /**
     * Stored already encoded, so the empty-report check in checkBtnReportAndSend compares the
     * encoded form with "".
     */
    public void setMessage(String msg) {
        message = Utils.messageEncode(msg);
    }

    /**
     * Sends when there is a message or at least one attached file. For example, an empty message
     * with one photo is sent, but an empty message with no files only logs and toasts.
     */
    public void checkBtnReportAndSend(Context ctx) {
        if (message.equals("") && fileList.size() <= 0) {
            if(view != null){
                view.showToast(R.string.report_empty);
            }
            LogRepository.addLog("\"ERROR: USER TRIED TO SEND EMPTY REPORT\"");
            Log.e(TAG, "\"ERROR: USER TRIED TO SEND EMPTY REPORT\"");
        } else {
            sendReport(ctx);
        }
    }

    private String getCurrentPhotoPath() {
        return mPictureHelper.getCurrentPhotoPath();
    }

    private String getCurrentPhotoName() {
        return mPictureHelper.getCurrentPhotoName();
    }

    public void setCurrentPhotoPath(String filePictureActualPath) {
        mPictureHelper.setCurrentPhotoPath(filePictureActualPath);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the timer runnable later runs on that
     * thread.
     */
    public void setVoiceRecord(Context ctx) {
        mVoiceRecorderHelper = new VoiceRecorderHelper(ctx);
        mRecordingTimerHandler = new Handler();
    }


    /**
     * Creates the helper lazily because finishRecordingVoiceMessage nulls it after each note.
     */
    public void startRecordingVoiceMessage(Context ctx) {
        try {
            if (mVoiceRecorderHelper == null) {
                setVoiceRecord(ctx);
            }
            mVoiceRecorderHelper.checkPermissionsAndStartRecording();
            // The first tick fires after one second; the runnable then reposts itself every
            // second.
            mRecordingTimerHandler.postDelayed(mRecordingVoiceTimerRunnable, 1000);
        } catch (IOException e) {
            e.printStackTrace();
            if(view != null){
                view.showToast(R.string.error);
            }

        }
    }

    /**
     * Stops the recorder and timer and clears the elapsed-time label before deciding whether to
     * keep the note.
     */
    public void finishRecordingVoiceMessage(Context ctx) {
        mVoiceRecorderHelper.stopRecording();

        if(view != null){
            view.sendViewStatus(TV_STATUS_VOICE_REC, "");
        }
        mRecordingTimerHandler.removeCallbacksAndMessages(null);


        // Keeps the note only after at least two timer ticks. For example, stopping at about 1.5 s
        // leaves mRecordingTime at 1, so the file is not attached.
        if (mRecordingTime > 1) {
            String audioFilePath = mVoiceRecorderHelper.getCurrentAudioPath();
            FilePacket newFile = new FilePacket(null, audioFilePath, CONTENT_TYPE_AUDIO);
            voiceMessagePaths.add(mVoiceRecorderHelper.getCurrentAudioName());
            fileList.add(newFile);
        }
        mRecordingTime = 0;

        // Re-enables the buttons after 500 ms. The finish button is enabled only if a location fix
        // has already arrived.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Do something after 500 miliseconds
                if(view != null){
                    view.sendViewStatus(RECORDING_RESET, "");
                    if(!isFirstLocation){
                        view.sendViewStatus(BTN_FIN_REPORTE_ENABLED, "");
                    }
                    view.sendViewStatus(BTN_CANCELAR_ENABLED, "");
                }
            }
        }, 500);

        // Cleared so the next recording builds a fresh helper with a new file.
        mVoiceRecorderHelper = null;
    }

    /**
     * The dialog's result comes back through onActivityResult under NFC_REQUEST.
     */
    public void launchNFC(Activity act) {
        Intent nfc = new Intent(act, NfcDialog.class);
        act.startActivityForResult(nfc, NFC_REQUEST);
    }

    /**
     * Must run before anything that uses mLocationWrapper, since the permission and result paths
     * dereference it. It starts updates, registers gpsReceiver, then checks both providers once.
     */
    public void setLocationWrapper(Context ctx) {
        mLocationWrapper = new LocationTimeWrapper(ctx, mMyLocationCallback, LOCATION_UPDATE_INTERVAL);
        checkPermissionsAndStartLocationUpdates();

        // Registered on ctx, and remembered so that dropView unregisters it from the same context.
        ctx.registerReceiver(gpsReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
        mReceiverContext = ctx;

        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // With both providers off the view shows the address error; otherwise the finish button is
        // enabled without waiting for a fix.
        if (!network_enabled && !gps_enabled) {
            if(view != null){
                view.sendViewStatus(TV_ADDRESS_SET_TEXT_ERROR, "");
            }

        } else {
            if(view != null){
                view.sendViewStatus(BTN_FIN_REPORTE_ENABLED, "");
            }
        }
    }



    private int locationTries = 0;
    private static final int MAX_LOCATION_TRIES = 3;

    /**
     * Pre-increment against MAX_LOCATION_TRIES + 1 gives three restarts. Calls 1, 2 and 3 restart
     * updates; call 4 resets the counter to 0 and shows the address error.
     */
    private void retryLocation() {
        if (++locationTries < MAX_LOCATION_TRIES + 1) {
            checkPermissionsAndStartLocationUpdates();
        } else {
            locationTries = 0;

            if(view != null){
                view.sendViewStatus(TV_ADDRESS_SET_TEXT_ERROR, "");
            }

        }
    }

    /**
     * Receives fixes, errors and timeouts from the LocationTimeWrapper built in
     * setLocationWrapper.
     */
    private MyLocationCallback mMyLocationCallback = new MyLocationCallback() {

        @Override
        public void onLocationResult(Location location) {
            myLocation = location;
            Log.d("Directions", String.valueOf(accuracy));


            // Kept as strings because that is the form sendReport passes to EventPacket.
            latitude = Double.toString(location.getLatitude());
            longitude = Double.toString(location.getLongitude());
            accuracy = String.valueOf(location.getAccuracy());
            positionSource = location.getProvider();

            // Only the first fix enables the finish button and reports success to the view.
            if (isFirstLocation) {
                isFirstLocation = false;

                if(view != null){
                    view.sendViewStatus(BTN_FIN_REPORTE_ENABLED, "");
                    view.sendViewStatus(LOCATION_SUCCESS, "");
                }
            }


            if (latitude != null && longitude != null) {

                if (addressNeedMorePrecision) {

                    // Location accuracy is a radius in metres. For example, 30 m starts a geocode,
                    // while 80 m waits for a better fix.
                    if (location.getAccuracy() < 50) {
                        addressNeedMorePrecision = false;
                        // Any earlier task is cancelled so only one geocode result is pending.
                        if (directionsTask != null) {
                            directionsTask.cancel();
                        }

                        directionsTask = new ReverseGeocoder(RoundReportPresenter.this, latitude, longitude);
                        directionsTask.execute();
                    }
                }
            }
        }

        @Override
        public void onLocationError() {
            retryLocation();
        }

        @Override
        public void onLocationTimeout() {
            retryLocation();
        }
    };

    @Override
    public void onReverseGeocoderAsyncTaskFinished(String temp) {
        address = temp;

        if(view != null){
            view.sendViewStatus(TV_ADDRESS_SET_TEXT, address);
        }
        if (directionsTask.getListener() != null) {
            if (temp.equals("N/A1") || temp.equals("N/A2")) {
                addressNeedMorePrecision = true;
            } else {
                mLocationWrapper.stopLocationUpdates();
            }
        } else {
            mLocationWrapper.stopLocationUpdates();
        }
    }

    /**
     * Formats elapsed seconds as m:ss. For example, 65 gives mins 1 and secs 5, shown as "1:05";
     * 10 gives "0:10".
     */
    public Runnable mRecordingVoiceTimerRunnable = new Runnable() {
        public void run() {
            mRecordingTime++;
            long mins = mRecordingTime / 60;
            long secs = mRecordingTime % 60;

            if(view != null){
                view.sendViewStatus(TV_STATUS_VOICE_REC, mins + ":" + (secs > 9 ? secs : "0" + secs));

            }
            // Reposts itself, so it runs until removeCallbacksAndMessages is called in
            // finishRecordingVoiceMessage or dropView.
            mRecordingTimerHandler.postDelayed(this, 1000);
        }
    };


    /**
     * Whenever the providers change and at least one is on, it calls retryLocation. This uses up
     * one of the same three tries as errors and timeouts.
     */
    public BroadcastReceiver gpsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean gps_enabled = false;
                boolean network_enabled = false;

                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

                if (network_enabled || gps_enabled) {
                    retryLocation();
                }
            }
        }
    };


    /**
     * Empty grantResults means the request was interrupted; only the first result is checked, and
     * a denial shows the permission snackbar.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            // fine location permission
            case 34: {
                if (grantResults.length <= 0) {
                    Log.i(TAG, "User interaction was cancelled.");
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissionsAndStartLocationUpdates();
                } else {
                    if(view != null){
                        view.showUploadingSnackbar(SNACKBAR_PERMISSION, 0, 0);
                    }

                }
            }
            break;
            case REQUEST_READ_EXTERNAL_PERMISSION:
                if (grantResults.length <= 0) {
                    Log.i(TAG, "User interaction was cancelled.");
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "Permission granted, updates requested, starting location updates");
                    checkPermissionsAndChoosePhotoFromGallary();
                } else {
                    if(view != null){
                        view.showUploadingSnackbar(SNACKBAR_PERMISSION, 0, 0);
                    }
                }
                break;
            // camera permission
            case 1320:
                if (grantResults.length <= 0) {
                    Log.i(TAG, "User interaction was cancelled.");
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "Permission granted, updates requested, starting location updates");
                    try {
                        checkPermissionsAndTakePicture();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if(view != null){
                            view.showToast(R.string.error);
                        }

                    }
                } else {
                    if(view != null){
                        view.showUploadingSnackbar(SNACKBAR_PERMISSION, 0, 0);

                    }
                }
                break;
            // camera permission requested by the picture wrapper
            case 200:
                if (grantResults.length <= 0) {
                    Log.i(TAG, "User interaction was cancelled.");
                } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if(view != null){
                        view.showUploadingSnackbar(SNACKBAR_PERMISSION, 0, 0);
                    }

                }
                break;
        }

    }

    /**
     * Creates the target file and hands its path to the view's recording fragment. Nothing is
     * attached until videoRecordComplete is called.
     */
    public void startVideoRecording(Context ctx) {
        File videoFile;
        try {
            videoFile = FileUtils.createVideoFile(ctx);
            videoPath = videoFile.getAbsolutePath();
            mVideoName = videoFile.getName();

            if(view != null){
                view.setVideoFragment(videoPath);
            }

        } catch (IOException e) {
            e.printStackTrace();
            if(view != null){
                view.showToast(R.string.error);
            }
        }
    }

    /**
     * Only removes the fragment; attaching the file is left to videoRecordComplete.
     */
    public void stopVideoRecording() {

        if(view != null){
            view.removeVideoFragment();
        }
    }

    /**
     * Attaches the file from the most recent startVideoRecording, so that call must come first.
     */
    public void videoRecordComplete() {
        FilePacket newFile = new FilePacket(null, videoPath, CONTENT_TYPE_VIDEO);
        videoPaths.add(mVideoName);
        fileList.add(newFile);
    }

    public int getVideoStatus() {
        return videoStatus;
    }

    public void setVideoStatus(int mVideo_state) {
        this.videoStatus = mVideo_state;
    }

    /**
     * Logs the attempt, then does nothing further unless the application has an IP. In that case
     * the files stay attached and the activity stays open.
     */
    public void sendReport(Context ctx) {
        String videosName = "";
        String photosName = "";
        String audiosName = "";
        String location = " (Lat:" + latitude + ", Long:" + longitude + ", Acur:" + accuracy + ")";
        LogRepository.addLog(alarm + "_SEND" + location + "| CLICK ALARM: " + code + " | PacketId: " + packetid);

        if (RenvaTroApplication.getAppContext().getIp() != null) {
            if(view != null){
                view.showLoader(true);
            }

            // Names are joined with "/" after FileUtils.cutImei. For example, ["a.jpg", "b.jpg"]
            // becomes "a/b" before that cut.
            if (photoPaths.size() > 0) {
                StringBuffer photoNames = new StringBuffer();
                for (int i = 0; i < photoPaths.size(); i++) {
                    if (i > 0 && photoPaths.size() > 1) {
                        photoNames.append("/");
                    }
                    String tmp = photoPaths.get(i);
                    // Only a trailing ".jpg" is stripped, for photos only. "x.png" stays as is,
                    // and audio and video names keep their extensions.
                    if (tmp.contains(".")) {
                        if (tmp.substring(tmp.lastIndexOf(".")).equals(".jpg")) {
                            tmp = tmp.substring(0, tmp.lastIndexOf("."));
                        }
                    }
                    photoNames.append(FileUtils.cutImei(tmp));
                }
                photosName = photoNames.toString();
            }

            if (voiceMessagePaths.size() > 0) {
                StringBuffer audioNames = new StringBuffer();
                for (int i = 0; i < voiceMessagePaths.size(); i++) {
                    if (i > 0 && voiceMessagePaths.size() > 1) {
                        audioNames.append("/");
                    }
                    audioNames.append(FileUtils.cutImei(voiceMessagePaths.get(i)));
                }
                audiosName = audioNames.toString();
            }

            if (videoPaths.size() > 0) {
                StringBuffer videoNames = new StringBuffer();
                for (int i = 0; i < videoPaths.size(); i++) {
                    if (i > 0 && videoPaths.size() > 1) {
                        videoNames.append("/");
                    }
                    videoNames.append(FileUtils.cutImei(videoPaths.get(i)));
                }
                videosName = videoNames.toString();
            }

            String beaconInfo = "";
            // Reads the static beacon field of BeaconTrackingService; the beacon text is empty
            // when it is null.
            if(BeaconTrackingService.beacon != null){
                beaconInfo = BeaconTrackingService.getBeaconString(BeaconTrackingService.beacon);
            }

            // Positional constructor: the timestamp is the current epoch milliseconds, followed by
            // alarm type, packet id, code, account and device ids, position, media names, QR,
            // beacon, message, user id, NFC, battery level and video names.
            EventPacket newEvent = new EventPacket(null,
                    new Date().getTime(),
                    alarm,
                    packetid,
                    0,
                    code,
                    RenvaTroApplication.getAppContext().getAccountId(),
                    RenvaTroApplication.getAppContext().getDeviceId_2(),
                    latitude,
                    longitude,
                    accuracy,
                    positionSource,
                    "3",
                    photosName,
                    qrCode,
                    beaconInfo,
                    message,
                    RenvaTroApplication.getAppContext().getUser_2().getNumericId(),
                    audiosName,
                    "",
                    nfc,
                    ToolBox.getBatteryLevel(ctx),
                    videosName);

            if(view != null){
                view.showLoader(false);
            }
            Log.d(TAG, "EventPacket " + newEvent.getData());
            // Files are queued before the event, and then the send service is started.
            for (FilePacket file : fileList) {
                RenvaTroApplication.getAppContext().addPendingFileToSend(file);
            }
            RenvaTroApplication.getAppContext().addPendingAlarmToSend(newEvent);
            RenvaTroApplication.getAppContext().startSendPendingEventService();

            // Closing the activity also ends this presenter's report; a new presenter resets the
            // packet sequence.
            if(view != null){
                view.finishActivity();
            }
        }
    }
}
