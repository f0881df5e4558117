/*
 * Calls AssignPendingPresenter makes on its view: loading, toasts, opening the map after Go, and
 * reloading assigns.
 */
package com.renvatro.android.vigicontrol.features.assign.tabs;

import com.renvatro.android.vigicontrol.features.assign.domain.model.Assign;

public interface AssignPendingViewContract {
    void showLoading();
    void hideLoading();
    void showToast(int stringId);
    void onStateChangedToGo(Assign obj);

    void getAssigns();
}
