package com.renvatro.android.vigicontrol.features.login;

import java.io.File;

/**
 * Screen operations the login presenter calls while the view is attached.
 */
public interface LoginViewContract {
    void showToast(int messageId);
    void showLoader(boolean show);
    void showUploadingSnackbar(int snackbarType, int messageId, int buttonMessageId);
    void onPictureTaked(File file);
    void finishActivity();
}
