/*
 * Drives the home screen. It loads assignments and turns their states into badge and navigation
 * calls on the attached view, sends round arrival or departure alarms as event packets, and
 * collects camera pictures into a report that is queued for upload. The view is attached with
 * takeView and cleared with dropView. The mIsSendingRound flag links the alarm send to the
 * assignment load: a load that finishes during a send leaves the loading indicator up until the
 * send's callback hides it. Pictures accepted in onActivityResult fill fileList and photoPaths,
 * which sendReport then reads.
 */
package com.renvatro.android.vigicontrol.features.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.assign.domain.model.Assign;
import com.renvatro.android.vigicontrol.features.assign.domain.usecase.GetAssignsUseCase;
import com.renvatro.android.vigicontrol.features.base.BasePresenter;
import com.renvatro.android.vigicontrol.features.home.usecase.GetGoogleApiKeyUseCase;
import com.renvatro.android.vigicontrol.helper.FileUtils;
import com.renvatro.android.vigicontrol.helper.location.LocationWrapper;
import com.renvatro.android.vigicontrol.helper.picture.PictureUtils;
import com.renvatro.android.vigicontrol.helper.picture.PictureWrapper;
import com.renvatro.android.vigicontrol.model.ArrivalMarker;
import com.renvatro.android.vigicontrol.model.GoogleKeyResponse;
import com.renvatro.android.vigicontrol.service.connectivity.SendPacketServiceListener;
import com.renvatro.android.vigicontrol.service.connectivity.impl.EventPacket;
import com.renvatro.android.vigicontrol.service.connectivity.impl.FilePacket;
import com.renvatro.android.vigicontrol.service.connectivity.impl.SendPacketService;
import com.renvatro.android.vigicontrol.utils.Constants;

import io.reactivex.observers.DisposableObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HomePresenter implements BasePresenter<HomeViewContract> {

    /**
     * Set by takeView and cleared by dropView, so callbacks that arrive after detaching skip their
     * view updates.
     */
    private HomeViewContract mView;
    private GetAssignsUseCase mGetAssignsUseCase;
    private LocationWrapper mLocationWrapper;
    private GetGoogleApiKeyUseCase mGetGoogleApiKeyUseCase;

    /**
     * Only set by the four-argument constructor; the picture methods below dereference it.
     */
    private PictureWrapper mPictureHelper;

    /**
     * Holds one upload packet per picture accepted in onActivityResult; sendReport hands each of
     * them to the application's pending-send queue.
     */
    private ArrayList<FilePacket> fileList = new ArrayList<>();
    /**
     * Photo names in the same order as fileList, used to build the report's photo id. Only the
     * four-argument constructor creates this list.
     */
    private ArrayList<String> photoPaths;

    public final static String CONTENT_TYPE_PHOTO = "image/jpeg";

    public final static String TAG = "@-HomePresenter";

    /**
     * True from the start of sendRoundAlarm until its send callback fires. While it is set,
     * getAssigns leaves the loading indicator visible.
     */
    private boolean mIsSendingRound = false;

    /**
     * Leaves mPictureHelper and photoPaths unset, so the picture and report methods need the
     * four-argument constructor.
     */
    public HomePresenter(GetAssignsUseCase getAssignsUseCase, LocationWrapper locationWrapper, GetGoogleApiKeyUseCase getGoogleApiKeyUseCase) {
        this.mGetAssignsUseCase = getAssignsUseCase;
        this.mLocationWrapper = locationWrapper;
        this.mGetGoogleApiKeyUseCase = getGoogleApiKeyUseCase;
    }

    public HomePresenter(GetAssignsUseCase getAssignsUseCase, LocationWrapper locationWrapper, GetGoogleApiKeyUseCase getGoogleApiKeyUseCase, PictureWrapper pictureHelper){
        this.mGetAssignsUseCase = getAssignsUseCase;
        this.mLocationWrapper = locationWrapper;
        this.mGetGoogleApiKeyUseCase = getGoogleApiKeyUseCase;
        this.mPictureHelper = pictureHelper;
        photoPaths = new ArrayList<>();
    }

    private String getCurrentPhotoName() {
        return mPictureHelper.getCurrentPhotoName();
    }

    private String getCurrentPhotoPath() {
        return mPictureHelper.getCurrentPhotoPath();
    }



    /**
     * Loads assignments and turns them into badge, navigation and loading calls on the view. The
     * scan stops at the first assignment in state "11" or "12", so assignments after it are not
     * checked. Example: states "1","12" set hasPending, then hasEnRuta, so the badge shows and
     * calledFrom 201 does not open the list.
     */
    public void getAssigns(final int calledFrom, final boolean navigateAutomatically){
        if(mView != null)
            mView.showLoading();

        mGetAssignsUseCase.execute(new DisposableObserver<List<Assign>>() {
            @Override
            public void onNext(List<Assign> assigns) {
                boolean hasEnRuta = false;
                boolean hasPending = false;

                for (Assign assignNew : assigns){
                    if (assignNew.getAmvEstado().equals("11") || assignNew.getAmvEstado().equals("12")) {
                        hasEnRuta = true;
                        if(navigateAutomatically) {
                            if (mView != null)
                                mView.navigateToAssign(assignNew);
                        }
                        break;
                    } else if(assignNew.getAmvEstado().equals("1"))
                        hasPending = true;
                }

                if(mView != null) {
                    if (!hasEnRuta && !hasPending)
                        mView.showAssignPendingBadge(false);
                    else
                        mView.showAssignPendingBadge(true);

                    // With calledFrom 201 the assignment list opens only when no assignment in
                    // state "11" or "12" was found; any other calledFrom value never opens the
                    // list.
                    if (!hasEnRuta && calledFrom == 201)
                        mView.navigateToListAssigns();

                    // Skipped while a round alarm is sending, so that send's callback is left to
                    // hide the indicator.
                    if(!mIsSendingRound)
                        mView.hideLoading();
                }
            }

            @Override
            public void onError(Throwable e) {
                if(mView != null){
                    // An in-flight round alarm keeps the indicator up here too, but the network
                    // error is still shown.
                    if(!mIsSendingRound)
                        mView.hideLoading();
                    mView.showNetworkError();
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void takeView(HomeViewContract view) {
        this.mView = view;
    }

    @Override
    public void dropView() {
        // Disposes the pending assignment and key requests before detaching the view.
        mGetAssignsUseCase.dispose();
        mGetGoogleApiKeyUseCase.dispose();
        this.mView = null;
    }

    public void stopLocationUpdates() {
        mLocationWrapper.stopLocationUpdates();
    }

    /**
     * Declared to throw, so callers must handle any exception from the picture helper's permission
     * and camera flow.
     */
    public void checkPermissionsAndTakePicture() throws Exception {
        mPictureHelper.checkCameraPermissionAndTakePictureFront();
    }

    public void checkPermissionsAndStartLocationUpdates() {
        mLocationWrapper.checkPermissionsAndStartLocationUpdates();
    }

    /**
     * Builds an event packet for a round arrival or departure and hands it to SendPacketService
     * with alarmPositionId. roundStatus must be non-null, and a value matching neither constant
     * leaves the alarm code and status empty. The loading indicator stays up until the listener
     * reports completion or failure.
     */
    public void sendRoundAlarm(String roundStatus, String qrCode, String beaconCode, String nfcCode, String imei, Location location, int currentBatteryLevel, long alarmPositionId) {
        if (mView != null) {
            mView.showLoading();
        }
        mIsSendingRound = true;
        int packetid = RenvaTroApplication.getAppContext().getPacketid();
        int packetSeq = RenvaTroApplication.getAppContext().getPacketSeq();
        String alarmCode = "";
        String alarmStatus = "";

        if(roundStatus.equals(Constants.ROUND_ARRIVAL)) {
            alarmCode = RenvaTroApplication.getAppContext().getArrivalAlarmCode();
            alarmStatus = "4";
        } else if (roundStatus.equals(Constants.ROUND_DEPARTURE)) {
            alarmCode = RenvaTroApplication.getAppContext().getDepartureAlarmCode();
            alarmStatus = "5";
        }

        final SendPacketService sendPacketService = SendPacketService.getInstance();

        // A missing fix is replaced by a Location with provider "OFF" at latitude 0 and longitude
        // 0, so the packet always carries position fields; its accuracy keeps the Location
        // default.
        if(location == null){
            location = new Location("OFF");
            location.setLatitude(0);
            location.setLongitude(0);
        }

        // -1 is sent when the application has no user set.
        long userId = -1;
        if(RenvaTroApplication.getAppContext().getUser_2() != null)
            userId = RenvaTroApplication.getAppContext().getUser_2().getNumericId();

        EventPacket eventPacket = new EventPacket(new SendPacketServiceListener(){

            @Override
            public void onSendProgress(int i) {
            }

            // Both outcomes clear mIsSendingRound before updating the view, so a later getAssigns
            // can hide its indicator again.
            @Override
            public void onSendComplete(String packetId, long appPacketId, String errorMessage) {
                mIsSendingRound = false;
                if (mView != null) {
                    mView.hideLoading();
                    mView.showToast(R.string.round_notification_sent, Toast.LENGTH_LONG);
                }
            }

            @Override
            public void onSendFailed(String packetId, long appPacketId) {
                mIsSendingRound = false;
                if (mView != null) {
                    mView.hideLoading();
                    mView.showToast(R.string.round_notification_error, Toast.LENGTH_LONG);
                }
            }
        },
        new Date().getTime(),
        roundStatus,
                packetid,
                packetSeq,
                 alarmCode,
                 RenvaTroApplication.getAppContext().getAccountId(),
                 imei,
                 Double.toString(location.getLatitude()),
                 Double.toString(location.getLongitude()),
                 Float.toString(location.getAccuracy()),
                 location.getProvider(),
                 alarmStatus,
                 "",
                 qrCode,
                 beaconCode,
                 "",
                 userId,
                 "",
                 "",
                 nfcCode,
                 currentBatteryLevel,
                 "");

                // The last arrival is recorded as soon as the packet is handed over, without
                // waiting for the send result, and for departures as well as arrivals.
                sendPacketService.sendPacket(eventPacket, alarmPositionId);
                RenvaTroApplication.getAppContext().setLastArrival(new ArrivalMarker(nfcCode,qrCode,beaconCode,""));
    }


    public void getGoogleApiKey() {
        mGetGoogleApiKeyUseCase.execute(new DisposableObserver<GoogleKeyResponse>() {
            @Override
            public void onNext(GoogleKeyResponse googleKeyResponse) {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Sends only when at least one picture is queued; an empty queue only logs an error and leaves
     * the screen open.
     */
    public void checkBtnReportAndSend() {
        if (fileList.size() > 0) {
            sendReport();
        } else {
            Log.e(TAG,"\"ERROR: USER TRIED TO SEND EMPTY REPORT\"");
        }
    }

    /**
     * Runs only when the application has an IP; otherwise nothing happens. It records a combined
     * photo id, moves every queued FilePacket to the pending-send queue, starts the pending event
     * service and finishes the view.
     */
    public void sendReport() {
        if (RenvaTroApplication.getAppContext().getIp() != null) {
            if (mView != null) {
                mView.showLoader(true);
            }
            String photoId = "";

            // Joins the photo names with "/", after dropping a trailing ".jpg" and passing each
            // name through FileUtils.cutImei. Example: "a.jpg","b.png" gives cutImei("a") + "/" +
            // cutImei("b.png"), and an empty list leaves photoId empty.
            if (photoPaths.size() > 0) {
                StringBuffer stringBuffer = new StringBuffer();

                for (int i = 0; i < photoPaths.size(); i++) {
                    if (i > 0)
                        if (photoPaths.size() > 1)
                            stringBuffer.append("/");

                    String filePath = photoPaths.get(i);

                    // Only the last dot is used, so "x.y.jpg" becomes "x.y", and any other
                    // extension is kept.
                    if (filePath.contains("."))
                        if( filePath.substring(filePath.lastIndexOf(".")).equals(".jpg"))
                            filePath = filePath.substring(0, filePath.lastIndexOf("."));

                    stringBuffer.append(FileUtils.cutImei(filePath));
                }
                photoId = stringBuffer.toString();
            }

            RenvaTroApplication.getAppContext().setLastPhotoId(photoId);

            if (mView != null) {
                mView.showLoader(false);
            }

            for(FilePacket filePacket : fileList){
                RenvaTroApplication.getAppContext().addPendingFileToSend(filePacket);
            }
            RenvaTroApplication.getAppContext().startSendPendingEventService();

            if (mView != null) {
                mView.finishActivity();
            }
        }
    }


    public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        RenvaTroApplication.getAppContext().setLanguage(RenvaTroApplication.getAppContext().getLanguage());

        // Only request code 203 with an OK result is handled. A picture is queued only if
        // compression succeeds. Otherwise its file is deleted and nothing is added.
        if (requestCode == PictureWrapper.REQUEST_CAPTURE_IMAGE && resultCode == Activity.RESULT_OK) {
            // Compression works on the current photo path in place. The packet and the photo name
            // are added together, which keeps fileList and photoPaths the same length.
            if (PictureUtils.compressPictureWithOrientation(getCurrentPhotoPath())) {
                FilePacket filePacket = new FilePacket(null, getCurrentPhotoPath(), CONTENT_TYPE_PHOTO);
                photoPaths.add(getCurrentPhotoName());
                fileList.add(filePacket);
                mView.onPictureTaked(new File(getCurrentPhotoPath()));
            } else {
                FileUtils.deleteFileNoCheck(getCurrentPhotoPath());
                if (mView != null) {
                    mView.showToast(R.string.processing_image_error, 10);
                }
            }

        }
    }
}
