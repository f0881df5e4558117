/*
 * Contract for an asynchronous login using server address, credentials and device details,
 * reported through a ServiceFinishedListener and open to cancel.
 */
package com.renvatro.android.vigicontrol.service;

public interface LoginService {
    public void login(final ServiceFinishedListener listener,
                      String accountName,
                      int port,
                      String serverIp,
                      String username,
                      String password,
                      String deviceId,
                      String uvn,
                      String deviceType,
                      String pushToken);

    public void cancel();
}
