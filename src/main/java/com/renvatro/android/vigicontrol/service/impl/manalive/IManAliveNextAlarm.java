/*
 * Receives a next-alarm fetch's outcome: an absolute trigger time, a retry request, or an error
 * code.
 */
package com.renvatro.android.vigicontrol.service.impl.manalive;

public interface IManAliveNextAlarm {
    void scheduleAlarm(long triggerAtMillis);
    void retry();
    void onError(int errorCode);
}
