package com.renvatro.android.vigicontrol.service.connectivity.impl;

import com.renvatro.android.vigicontrol.application.RenvaTroApplication;

import java.util.Locale;

public class JsonPostFileSender extends PacketSenderImpl {

    String url;

    public JsonPostFileSender(String url) {
        super();
        this.url = url;
    }

    @Override
    public void executeSendTask() {
        String urlTmp = "";

        // The host has spaces removed and is lowercased. getIp() must be non-null here, unlike in
        // JsonPostPacketSender, which checks it.
        urlTmp = RenvaTroApplication.getAppContext().getProtocol() + "://" +
                RenvaTroApplication.getAppContext().getIp().replace(" ", "").toLowerCase(Locale.US) + ":" +
                RenvaTroApplication.getAppContext().getPort() +
                url;

        setTask(new JsonPostFileSendTask(this, this.getPacket(), urlTmp));
        this.getTask().execute();
    }

    @Override
    public void onSendTaskProgress(int progress) {
        this.getMylistener().onSendProgress(progress);
    }
}
