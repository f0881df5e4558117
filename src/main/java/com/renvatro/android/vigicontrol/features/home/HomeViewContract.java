/*
 * Screen operations the home presenter calls: loading indicators, toasts, the pending badge,
 * navigation to assignments, finishing the screen, and showing a newly taken picture file.
 */
package com.renvatro.android.vigicontrol.features.home;

import com.renvatro.android.vigicontrol.features.assign.domain.model.Assign;

import java.io.File;

public interface HomeViewContract {
    void showToast(int messageId, int duration);
    void showAssignPendingBadge(boolean show);
    void hideLoading();
    void showNetworkError();
    void showLoading();
    void navigateToListAssigns();
    void navigateToAssign(Assign assign);
    void showLoader(boolean show);
    void finishActivity();
    void onPictureTaked(File file);
}
