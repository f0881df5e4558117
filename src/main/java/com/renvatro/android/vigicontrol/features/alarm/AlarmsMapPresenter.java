/*
 * Drives the alarm screen's uploads. sendFile puts a photo, video or audio file on the file queue,
 * and once that upload completes it calls sendEvent. sendEvent puts an alarm event, naming the
 * file by its simple path, on the event queue. SendPacketService listener callbacks report results
 * to the attached view through snackbars, toasts and a send-status icon, and close the screen for
 * exit or cancel events. Camera, gallery and location requests go straight to the injected
 * wrappers. takeView must come before any send, since the callbacks use the view.
 */
package com.renvatro.android.vigicontrol.features.alarm;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.base.BasePresenter;
import com.renvatro.android.vigicontrol.helper.FileUtils;
import com.renvatro.android.vigicontrol.helper.location.LocationWrapper;
import com.renvatro.android.vigicontrol.helper.picture.PictureWrapper;
import com.renvatro.android.vigicontrol.service.connectivity.SendPacketServiceListener;
import com.renvatro.android.vigicontrol.service.connectivity.impl.EventPacket;
import com.renvatro.android.vigicontrol.service.connectivity.impl.FilePacket;
import com.renvatro.android.vigicontrol.service.connectivity.impl.SendPacketService;
import com.renvatro.android.vigicontrol.service.impl.BeaconTrackingService;
import com.renvatro.android.vigicontrol.utils.Utils;

import java.util.Date;

public class AlarmsMapPresenter implements BasePresenter<AlarmsMapViewContract> {
  public static final String CONTENT_TYPE_PHOTO = "image/jpeg";
  public static final String CONTENT_TYPE_VIDEO = "video/mp4";
  public static final String CONTENT_TYPE_AUDIO = "audio/3gpp";

  /**
   * Queue ids given to SendPacketService: file uploads go on the first and alarm events on the
   * second, and dropView cancels both.
   */
  private long mFileQueueId;
  private long mEventQueueId;
  /**
   * Alarm code that marks a cancel event; an event with this code closes the screen after it is
   * sent, and also after it fails.
   */
  private String mCancelCode;
  private AlarmsMapViewContract mView;
  private LocationWrapper mLocationWrapper;
  private PictureWrapper mPictureHelper;

  public AlarmsMapPresenter(long fileQueueId, long eventQueueId, String cancelCode, PictureWrapper pictureHelper,
      LocationWrapper locationWrapper) {
    mFileQueueId = fileQueueId;
    mEventQueueId = eventQueueId;
    mCancelCode = cancelCode;
    mPictureHelper = pictureHelper;
    mLocationWrapper = locationWrapper;
  }

  @Override
  public void takeView(AlarmsMapViewContract view) {
    mView = view;
  }

  @Override
  public void dropView() {
    // Both queues are emptied when the view goes away, which drops any upload or event still
    // pending.
    SendPacketService.getInstance().cancelAllPackets(mFileQueueId);
    SendPacketService.getInstance().cancelAllPackets(mEventQueueId);
    mView = null;
  }

  public void checkPermissionsAndTakePicture() throws Exception {
    mPictureHelper.checkCameraPermissionAndTakePicture();
  }

  public void stopLocationUpdates() {
    mLocationWrapper.stopLocationUpdates();
  }

  public void checkPermissionsAndStartLocationUpdates() {
    mLocationWrapper.checkPermissionsAndStartLocationUpdates();
  }

  public String getCurrentPhotoPath() {
    return mPictureHelper.getCurrentPhotoPath();
  }

  public void setCurrentPhotoPath(String photoPath) {
    mPictureHelper.setCurrentPhotoPath(photoPath);
  }

  public void checkPermissionsAndChoosePhotoFromGallary() {
    mPictureHelper.checkPermissionsAndChoosePhotoFromGallary();
  }

  public void sendFile(final String alarm, final String code, final String contentType, final String filePath,
      final String latitude, final String longitude, final String accuracy, final String locationSource,
      final int batteryLvl) {
    // Only the three content types above show an upload snackbar; any other type is still queued
    // but shows nothing and sends no event on completion.
    switch (contentType) {
      case CONTENT_TYPE_PHOTO:
        mView.showUploadingSnackbar(R.string.sending_image);
        break;
      case CONTENT_TYPE_VIDEO:
        mView.showUploadingSnackbar(R.string.sending_video);
        break;
      case CONTENT_TYPE_AUDIO:
        mView.showUploadingSnackbar(R.string.sending_audio);
        break;
    }
    SendPacketServiceListener sendPacketListener = new SendPacketServiceListener() {
      @Override
      public void onSendComplete(String packetId, long queueId, String response) {
        // The uploaded file's simple path goes into the event slot for its type: photo id, video
        // id or audio id. The other slots stay empty, so sendEvent picks the matching success
        // toast.
        switch (contentType) {
          case CONTENT_TYPE_PHOTO:
            // When a current photo path is set, the uploaded filePath is deleted after the event.
            if (getCurrentPhotoPath() != null) {
              sendEvent(alarm, code, FileUtils.getSimplePath(filePath), "", "", "", latitude, longitude,
                  accuracy, locationSource, batteryLvl, false);
              // Deleting here removes only the local file; the event was already built with the
              // simple path string.
              FileUtils.deleteFileNoCheck(filePath);
            } else {
              sendEvent(alarm, code, FileUtils.getSimplePath(filePath), "", "", "", latitude, longitude, accuracy,
                  locationSource, batteryLvl, false);
            }
            break;
          case CONTENT_TYPE_VIDEO:
            sendEvent(alarm, code, "", FileUtils.getSimplePath(filePath), "", "", latitude, longitude, accuracy,
                locationSource, batteryLvl, false);
            break;
          case CONTENT_TYPE_AUDIO:
            sendEvent(alarm, code, "", "", "", FileUtils.getSimplePath(filePath), latitude, longitude, accuracy,
                locationSource, batteryLvl, false);
            break;
        }
      }

      @Override
      public void onSendFailed(String packetId, long queueId) {
        // On failure no event is sent. A failed photo is deleted locally, while video and audio
        // reuse the upload snackbar to show the error text.
        mView.hideUploadingSnackbar();
        switch (contentType) {
          case CONTENT_TYPE_PHOTO:
            mView.showToast(R.string.sending_image_error);
            FileUtils.deleteFileNoCheck(filePath);
            break;
          case CONTENT_TYPE_VIDEO:
            mView.showUploadingSnackbar(R.string.sending_video_error);
            break;
          case CONTENT_TYPE_AUDIO:
            mView.showUploadingSnackbar(R.string.sending_audio_error);
            break;
        }
      }

      @Override
      public void onSendProgress(int percentage) {
      }
    };

    FilePacket packet = new FilePacket(sendPacketListener, filePath, contentType);
    // The event for this file is queued only from onSendComplete, so it follows the file's upload.
    SendPacketService.getInstance().sendPacket(packet, mFileQueueId);
  }

  /**
   * Genera un evento de alarma.
   *
   * @param alarmCode   Código de la alarma.
   * @param photoId     Id de la foto tomada.
   * @param message     Mensaje enviado.
   * @param audioId     Id del audio grabado.
   * @param latitude    Latitud de ubicación del dispositivo.
   * @param longitude   Longitud de ubicación del dispositivo.
   * @param accuracy    Precisión de ubicación del dispositivo.
   * @param batteryLvl  Nivel de la batería del dispositivo.
   */
  public void sendEvent(final String alarmName, final String alarmCode, final String photoId, final String videoId,
      final String message, final String audioId, String latitude, String longitude, String accuracy,
      String locationSource, int batteryLvl, final boolean exit) {

    // The beacon id is the tracked beacon's string when BeaconTrackingService holds one, otherwise
    // an empty string.
    String beaconIdS = BeaconTrackingService.beacon != null
        ? BeaconTrackingService.getBeaconString(BeaconTrackingService.beacon) : "";
    // The packet id and sequence are read from the application object when the event is built,
    // before it is queued.
    int packetid = RenvaTroApplication.getAppContext().getPacketid();
    int packetSeq = RenvaTroApplication.getAppContext().getPacketSeq();

    // Send Alarm Detail
    EventPacket packet = new EventPacket(
        new SendPacketServiceListener() {
          @Override
          public void onSendComplete(String packetId, long queueId, String response) {
            // With exit set, success closes the screen. Otherwise the toast names the first
            // non-empty field in the order photo, video, message, audio, so an event with only a
            // message shows sending_text_ok. With every field empty, the screen closes only for
            // the cancel code. Callers pass empty strings, not null, since each field is compared
            // with equals.
            mView.changeIconSendStatus(R.drawable.icon_check_on);
            mView.hideUploadingSnackbar();
            if (exit) {
              mView.hideLoading();
              mView.finishActivity();
            } else {
              if (!photoId.equals("")) {
                mView.showToast(R.string.sending_image_ok);
              } else if (!videoId.equals("")) {
                mView.showToast(R.string.sending_video_ok);
              } else if (!message.equals("")) {
                mView.showToast(R.string.sending_text_ok);
              } else if (!audioId.equals("")) {
                mView.showToast(R.string.sending_audio_ok);
              } else if (alarmCode.equals(mCancelCode)) {
                mView.hideLoading();
                mView.finishActivity();
              }
            }
          }

          @Override
          public void onSendFailed(String packetId, long queueId) {
            // Failure uses the same field order for its error toast and falls back to
            // no_alarm_send when every field is empty. Unlike success, a cancel event closes the
            // screen whatever its fields, and exit is not checked.
            mView.changeIconSendStatus(R.drawable.icon_check_off);
            mView.hideUploadingSnackbar();
            if (!photoId.equals("")) {
              mView.showToast(R.string.sending_image_error);
            } else if (!videoId.equals("")) {
              mView.showToast(R.string.sending_video_error);
            } else if (!message.equals("")) {
              mView.showToast(R.string.sending_text_error);
            } else if (!audioId.equals("")) {
              mView.showToast(R.string.sending_audio_error);
            } else {
              mView.showToast(R.string.no_alarm_send);
            }
            if (alarmCode.equals(mCancelCode)) {
              mView.hideLoading();
              mView.finishActivity();
            }
          }

          @Override
          public void onSendProgress(int percentage) {
          }
        },
        new Date().getTime(), alarmName, packetid, packetSeq, alarmCode, RenvaTroApplication.getAppContext().getAccountId(),
        RenvaTroApplication.getAppContext().getDeviceId_2(), latitude, longitude, accuracy, locationSource, "1",
        photoId, "", beaconIdS, Utils.messageEncode(message),
        RenvaTroApplication.getAppContext().getUser_2().getNumericId(), audioId, "", "", batteryLvl, videoId);

    // The packet carries the message after Utils.messageEncode, while the callbacks test the raw
    // message; the timestamp is the current time in milliseconds.
    SendPacketService.getInstance().sendPacket(packet, mEventQueueId);
  }
}
