/*
 * Callbacks AssignPresenter uses to drive the assign screen: loading indicator, toast, retry
 * layer, tabs and navigation.
 */
package com.renvatro.android.vigicontrol.features.assign;

import com.renvatro.android.vigicontrol.features.assign.domain.model.Assign;

public interface AssignViewContract {

    void showLoading();

    void hideLoading();

    void showToast(int stringId);

    void showRetry(boolean active);

    void navigateToAssignDetail(Assign model);

    void showAssignsTabs();
}
