/*
 * Builds an upload URL from the application's protocol, IP and port plus this sender's relative
 * url, then runs a JsonPostFileSendTask that reports back to this sender.
 */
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

        // The host has spaces removed and is lowercased. getIp() may be null here, as in
        // JsonPostPacketSender, which checks it.
        String ip = RenvaTroApplication.getAppContext().getIp();
        urlTmp = RenvaTroApplication.getAppContext().getProtocol() + "://" +
                (ip != null ? ip.replace(" ", "").toLowerCase(Locale.US) : "") + ":" +
                RenvaTroApplication.getAppContext().getPort() +
                url;

        // With a null IP the host part is empty, so the URL reads protocol, "://", ":" and port,
        // and the upload still runs.
        setTask(new JsonPostFileSendTask(this, this.getPacket(), urlTmp));
        this.getTask().execute();
    }

    @Override
    public void onSendTaskProgress(int progress) {
        this.getMylistener().onSendProgress(progress);
    }
}
