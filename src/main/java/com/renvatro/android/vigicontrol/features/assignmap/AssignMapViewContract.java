/*
 * Callbacks the assignment map presenter uses to drive loading, messages, closing and arrival on
 * its screen.
 */
package com.renvatro.android.vigicontrol.features.assignmap;

public interface AssignMapViewContract {
    void hideLoading();
    void showLoading();
    void showToast(int messageId);
    void finishActivity();
    void stateIsArrival();

}
