/*
 * Result callbacks held by a Packet; success and failure also carry the packet's eventUser.
 */
package com.renvatro.android.vigicontrol.service.connectivity;

public interface SendPacketServiceListener{

    public void onSendComplete(String packetId, long eventUser, String response);

    public void onSendProgress(int progress);

    public void onSendFailed(String packetId, long eventUser);
}
