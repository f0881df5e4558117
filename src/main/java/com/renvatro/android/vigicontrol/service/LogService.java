/*
 * Contract for fetching the log asynchronously through a ServiceFinishedListener.
 */
package com.renvatro.android.vigicontrol.service;

public interface LogService {

    public void getLog(ServiceFinishedListener listener);


}
