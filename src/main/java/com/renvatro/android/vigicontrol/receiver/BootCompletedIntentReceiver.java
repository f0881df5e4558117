/*
 * Restarts background services once the device has finished booting, but only when a user is still
 * stored in the application. Any user who is not a superior gets the man-alive, no-movement and
 * location-report services according to their stored flags. Beacon tracking starts for every
 * stored user, superiors included, and broadcasts with any other action are ignored.
 */
package com.renvatro.android.vigicontrol.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.utils.Constants;

/**
 * Receiver que se ejecutara al iniciar el teléfono y disparara los servicios habilitados
 * (hombre vivo, sin movimiento, tracking y beacons).
 */
public class BootCompletedIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && RenvaTroApplication.getAppContext().getUser_2() != null) {

            if (RenvaTroApplication.getAppContext().getUser_2().getType() != Constants.USER_TYPE_SUPERIOR) {
                if (RenvaTroApplication.getAppContext().getManAliveEnabled() == 1)
                    RenvaTroApplication.getAppContext().startManAliveConfigService();
                if (RenvaTroApplication.getAppContext().getNoMoveEnabled() == 1)
                    RenvaTroApplication.getAppContext().startNoMoveService();
                // Location reporting starts only when its flag equals 2, while the other two flags
                // use 1.
                if (RenvaTroApplication.getAppContext().getTrackingEnabled() == 2)
                    RenvaTroApplication.getAppContext().startGeoLocationReportService();
            }

            RenvaTroApplication.getAppContext().startBeaconTrackingService();
        }
    }
}
