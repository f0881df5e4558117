package com.renvatro.android.vigicontrol.service.connectivity.impl;

import com.renvatro.android.vigicontrol.application.RenvaTroApplication;

import java.util.Locale;

public class JsonPostPacketSender extends PacketSenderImpl{

    String url;

    public JsonPostPacketSender(String url) {
        super();
        this.url = url;
    }

    @Override
    public void executeSendTask() {

        String urlTmp = "";

        // With no IP configured, nothing is sent and the attempt counts as failed, so the retry,
        // the offline buffer and the listener's failure run as after a failed request.
        if (RenvaTroApplication.getAppContext().getIp()!=null) {
            urlTmp = RenvaTroApplication.getAppContext().getProtocol() + "://" +
                    RenvaTroApplication.getAppContext().getIp().replace(" ", "").toLowerCase(Locale.US) + ":" +
                    RenvaTroApplication.getAppContext().getPort() +
                    url;

            setTask(new JsonPostSendTask(this, this.getPacket(), urlTmp));
            this.getTask().execute();
        } else {
            onSendTaskFinished(false, "");
        }

    }
}
