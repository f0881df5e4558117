/*
 * Sends each packet attempt over a socket, using a fresh SocketSendTask each time.
 */
package com.renvatro.android.vigicontrol.service.connectivity.impl;

public class SocketPacketSender extends PacketSenderImpl {

    public SocketPacketSender()
    {}

    @Override
    public void executeSendTask() {
        setTask(new SocketSendTask(this, getPacket()));
        getTask().execute();

    }
}
