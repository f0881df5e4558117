/*
 * Starts a login through a new LoginServiceImpl. It passes the server IP and port, phone, device
 * id and name from the application context, plus the model, manufacturer and OS release from Build
 * and the device system string. When the service reports an error, the code logs a connection
 * message and calls the listener's onError. cancel forwards to the service created by the latest
 * tryLogin call.
 */
package com.renvatro.android.vigicontrol.features.home.usecase;

import android.content.Context;
import android.os.Build;

import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.service.LoginService;
import com.renvatro.android.vigicontrol.service.ServiceFinishedListener;
import com.renvatro.android.vigicontrol.service.impl.LoginServiceImpl;

public class TryLoginUseCase {

    Context mContext;

    LoginResponseListener mListener;
    LoginService mLoginService;

    public TryLoginUseCase(Context context, LoginResponseListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void tryLogin() {

        // A fresh service is created on each call, and the field is overwritten, so cancel only
        // reaches the most recent attempt.
        mLoginService = new LoginServiceImpl();

        mLoginService.login(new ServiceFinishedListener() {
            @Override
            public void finished(Object data) {

            }

            @Override
            public void error() {
                LogRepository.addLog("Unable to connect to the server, contact your provider.");
                mListener.onError();
            }

        }, RenvaTroApplication.getAppContext().getIp(), RenvaTroApplication.getAppContext().getPort(), RenvaTroApplication.getAppContext().getTelefono(), RenvaTroApplication.getAppContext().getDeviceId_2(), Build.MODEL, Build.MANUFACTURER, Build.VERSION.RELEASE, RenvaTroApplication.getDeviceSystem(), RenvaTroApplication.getAppContext().getNombre());
    }

    public void cancel() {
        // Calling cancel before any tryLogin call is a no-op, because the field is still null.
        if (mLoginService != null) {
            mLoginService.cancel();
        }
    }
}
