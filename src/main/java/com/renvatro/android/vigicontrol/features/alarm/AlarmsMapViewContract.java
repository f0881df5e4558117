/*
 * Screen operations the alarm presenter calls to report upload and event results and to close
 * itself.
 */
package com.renvatro.android.vigicontrol.features.alarm;

interface AlarmsMapViewContract {
  void showUploadingSnackbar(int messageId);

  void hideUploadingSnackbar();

  void showToast(int messageId);

  void changeIconSendStatus(int drawableId);

  void hideLoading();

  void finishActivity();
}
