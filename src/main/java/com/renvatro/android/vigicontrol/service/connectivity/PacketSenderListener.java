/*
 * Sender outcomes per packet id: success with the response, progress, or failure.
 */
package com.renvatro.android.vigicontrol.service.connectivity;

public interface PacketSenderListener {
    void onSendComplete(String packetId, String response);
    void onSendProgress(int progress);
    void onSendFailed(String packetId);
}
