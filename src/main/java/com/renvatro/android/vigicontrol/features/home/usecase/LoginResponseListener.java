/*
 * Callbacks for the three outcomes a login attempt can report to its caller.
 */
package com.renvatro.android.vigicontrol.features.home.usecase;

import com.renvatro.android.vigicontrol.model.Login.Login;

public interface LoginResponseListener {
    void onManAliveCheck(Login loginData);
    void onUnallocatedAccount();
    void onError();
}
