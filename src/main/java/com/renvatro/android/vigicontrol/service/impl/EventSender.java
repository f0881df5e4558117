/*
 * Static helpers that build no-movement and low-battery event packets from a Location and enqueue
 * them on a queue the caller supplies. Both send only when the application has an IP and a user.
 * Their packets carry no listener and packet id 0.
 */
package com.renvatro.android.vigicontrol.service.impl;

import android.content.Context;
import android.location.Location;

import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.service.connectivity.impl.EventPacket;
import com.renvatro.android.vigicontrol.service.connectivity.impl.SendPacketService;
import com.renvatro.android.vigicontrol.utils.Constants;
import com.renvatro.android.vigicontrol.utils.ToolBox;

import java.util.Date;

public class EventSender {

    /**
     * location must be non-null because its coordinates and provider are read. The event name and
     * the alarm code are both EVENT_ALARM_NOMOVE.
     */
    public static void sendNoMovement(Context ctx, Location location, long queueId) {
        if (RenvaTroApplication.getAppContext().getIp() != null && RenvaTroApplication.getAppContext().getUser_2() != null) {
            EventPacket packet = new EventPacket(null, new Date().getTime(), Constants.EVENT_ALARM_NOMOVE, 0, 0, Constants.EVENT_ALARM_NOMOVE, RenvaTroApplication.getAppContext().getAccountId(), RenvaTroApplication.getAppContext().getDeviceId_2(), String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), String.valueOf(location.getAccuracy()), location.getProvider(), "0", "", "", "", "", RenvaTroApplication.getAppContext().getUser_2().getNumericId(), "", "", "", ToolBox.getBatteryLevel(ctx), "");

            SendPacketService.getInstance().sendPacket(packet, queueId);
        }
    }

    public static void lowBatteryEvent(Context ctx, Location location, long queueId) {
        if (RenvaTroApplication.getAppContext().getIp() != null && RenvaTroApplication.getAppContext().getUser_2() != null) {
            final String eventName = "VCLB";
            // Unlike sendNoMovement, the source is the fixed text "NET" and not the location's
            // provider.
            EventPacket packet = new EventPacket(null, new Date().getTime(), eventName, 0, 0, eventName, RenvaTroApplication.getAppContext().getAccountId(), RenvaTroApplication.getAppContext().getDeviceId_2(), String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), String.valueOf(location.getAccuracy()), "NET", "0", "", "", "", "", RenvaTroApplication.getAppContext().getUser_2().getNumericId(), "", "", "", ToolBox.getBatteryLevel(ctx), "");

            SendPacketService.getInstance().sendPacket(packet, queueId);
        }
    }


}
