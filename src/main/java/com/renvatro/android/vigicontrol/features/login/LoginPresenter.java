/*
 * Collects the selfie taken through PictureWrapper and holds it in two parallel lists until the
 * user sends, then hands the files to the application's pending-send queue.
 * checkPermissionsAndTakePicture starts the capture. onActivityResult compresses the picture and
 * queues a FilePacket together with its file name. checkBtnReportAndSend and sendReport then join
 * the names into the last photo id, enqueue the packets, start the send service, clear both lists
 * and finish the view. takeView sets the view and dropView clears it, so every view call is
 * guarded by a null check.
 */
package com.renvatro.android.vigicontrol.features.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.base.BasePresenter;
import com.renvatro.android.vigicontrol.helper.FileUtils;
import com.renvatro.android.vigicontrol.helper.picture.PictureUtils;
import com.renvatro.android.vigicontrol.helper.picture.PictureWrapper;
import com.renvatro.android.vigicontrol.service.connectivity.impl.FilePacket;

import java.io.File;
import java.util.ArrayList;

/**
 * Login and target-change presenter for the optional selfie: takes it with the front camera,
 * compresses it and queues it as a pending file whose name becomes the last photo id.
 */
public class LoginPresenter implements BasePresenter<LoginViewContract> {

    private LoginViewContract mView;
    private PictureWrapper mPictureHelper;

    /**
     * Packets waiting for sendReport. Each one is added together with its name in photoPaths and
     * cleared with it, so both lists always have the same length.
     */
    private ArrayList<FilePacket> fileList = new ArrayList<>();
    /**
     * Holds file names, not full paths. onActivityResult checks this list to skip a result it has
     * already queued.
     */
    private ArrayList<String> photoPaths = new ArrayList<>();

    public final static String CONTENT_TYPE_PHOTO = "image/jpeg";

    public final static String TAG = "@-LoginPresenter";

    public LoginPresenter(PictureWrapper pictureHelper) {
        this.mPictureHelper = pictureHelper;
    }

    @Override
    public void takeView(LoginViewContract view) {
        this.mView = view;
    }

    @Override
    public void dropView() {
        this.mView = null;
    }

    private String getCurrentPhotoName() {
        return mPictureHelper.getCurrentPhotoName();
    }

    private String getCurrentPhotoPath() {
        return mPictureHelper.getCurrentPhotoPath();
    }

    public void checkPermissionsAndTakePicture() throws Exception {
        mPictureHelper.checkCameraPermissionAndTakePictureFront();
    }

    /**
     * When no picture was queued, this only logs, so an empty send never reaches the queue or the
     * service.
     */
    public void checkBtnReportAndSend() {
        if (fileList.size() > 0) {
            sendReport();
        } else {
            Log.e(TAG, "\"ERROR: USER TRIED TO SEND EMPTY REPORT\"");
        }
    }

    public void sendReport() {
        // Without an IP the whole send is skipped and both lists are kept, so a later call can
        // still send the same pictures.
        if (RenvaTroApplication.getAppContext().getIp() != null) {
            if (mView != null) {
                mView.showLoader(true);
            }
            // Stays empty when no picture was taken, and that empty id is still stored as the last
            // photo id.
            String photoId = "";

            if (photoPaths.size() > 0) {
                StringBuffer stringBuffer = new StringBuffer();

                for (int i = 0; i < photoPaths.size(); i++) {
                    if (i > 0)
                        stringBuffer.append("/");

                    String filePath = photoPaths.get(i);

                    // Only a trailing .jpg is stripped. For names a.jpg and b.png, the parts
                    // passed to FileUtils.cutImei are a and b.png, and the results are joined with
                    // a slash.
                    if (filePath.contains("."))
                        if (filePath.substring(filePath.lastIndexOf(".")).equals(".jpg"))
                            filePath = filePath.substring(0, filePath.lastIndexOf("."));

                    stringBuffer.append(FileUtils.cutImei(filePath));
                }
                photoId = stringBuffer.toString();
            }

            RenvaTroApplication.getAppContext().setLastPhotoId(photoId);

            if (mView != null) {
                mView.showLoader(false);
            }

            // The photo id is stored before the packets are queued and the service started.
            // Clearing the lists afterwards keeps a later send from queuing the same pictures
            // twice.
            for (FilePacket filePacket : fileList) {
                RenvaTroApplication.getAppContext().addPendingFileToSend(filePacket);
            }
            RenvaTroApplication.getAppContext().startSendPendingEventService();
            fileList.clear();
            photoPaths.clear();

            if (mView != null) {
                mView.finishActivity();
            }
        }
    }

    public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        RenvaTroApplication.getAppContext().setLanguage(RenvaTroApplication.getAppContext().getLanguage());

        // TargetActivity passes the selfie result twice; the second call finds it already queued.
        if (requestCode == PictureWrapper.REQUEST_CAPTURE_IMAGE && resultCode == Activity.RESULT_OK && !photoPaths.contains(getCurrentPhotoName())) {
            // If the file is not a readable image or cannot be rewritten, it is deleted and
            // nothing is queued, so the lists never hold a broken picture.
            if (PictureUtils.compressPictureWithOrientation(getCurrentPhotoPath())) {
                // The picture was compressed in place just before, so this packet points at the
                // smaller file.
                FilePacket filePacket = new FilePacket(null, getCurrentPhotoPath(), CONTENT_TYPE_PHOTO);
                photoPaths.add(getCurrentPhotoName());
                fileList.add(filePacket);
                if (mView != null) {
                    mView.onPictureTaked(new File(getCurrentPhotoPath()));
                }
            } else {
                FileUtils.deleteFileNoCheck(getCurrentPhotoPath());
                if (mView != null) {
                    mView.showToast(R.string.processing_image_error);
                }
            }
        }
    }
}
