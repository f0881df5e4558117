/*
 * Builds use-case objects by hand, and each call returns a new instance. Every use case receives
 * RxJava's io scheduler and the Android main-thread scheduler as its first two constructor
 * arguments. GetAssignsUseCase also takes the device id, read from the application context at call
 * time, so it reflects whatever that context returns then.
 */
package com.renvatro.android.vigicontrol.utils;

import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.assign.domain.usecase.GetAssignsUseCase;
import com.renvatro.android.vigicontrol.features.assignmap.ChangeAssignStateUseCase;
import com.renvatro.android.vigicontrol.features.home.usecase.GetGoogleApiKeyUseCase;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class Injection {

    public static GetAssignsUseCase provideGetAssignsUseCase() {
        String deviceId = RenvaTroApplication.getAppContext().getDeviceId_2();
        return new GetAssignsUseCase(Schedulers.io(), AndroidSchedulers.mainThread(), deviceId);
    }

    public static ChangeAssignStateUseCase provideChangeAssignStateUseCase() {
        return new ChangeAssignStateUseCase(Schedulers.io(), AndroidSchedulers.mainThread());
    }

    public static GetGoogleApiKeyUseCase provideGetGoogleApiKeyUseCase() {
        return new GetGoogleApiKeyUseCase(Schedulers.io(), AndroidSchedulers.mainThread());
    }

}
