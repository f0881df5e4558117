/*
 * Callbacks the report presenter uses to drive its screen: send-status icon, snackbars, toasts,
 * loader, integer-coded view states, video preview and closing.
 */
package com.renvatro.android.vigicontrol.features.roundreport;

public interface RoundReportViewContract {
    void changeIconSendStatus(int iconRes);

    void showUploadingSnackbar(int stage, int msgRes, int durationRes);

    void hideUploadingSnackbar();

    void showToast(int msg);

    void showLoader(boolean isLoading);

    void sendViewStatus(int viewStatus, String value);

    void removeVideoFragment();

    void setVideoFragment(String videoPath);

    void finishActivity();
}
