/*
 * Contract for sending a Packet; its send task calls onSendTaskFinished or onSendTaskProgress back
 * on this sender.
 */
package com.renvatro.android.vigicontrol.service.connectivity;

public interface PacketSender {
    PacketSenderListener getListener();
    void setListener(PacketSenderListener listener);
    void sendPacket(Packet packet);
    void executeSendTask();
    void onSendTaskFinished(boolean success, String response);
    void onSendTaskProgress(int progress);
    void cancel();
}
