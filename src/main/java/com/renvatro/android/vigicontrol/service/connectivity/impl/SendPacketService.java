/*
 * Process-wide registry that maps numeric ids to PacketQueue instances, each wrapping one
 * PacketSender. Callers create a queue, keep the returned id, and then send or cancel packets by
 * that id. Calls with an unknown id do nothing.
 */
package com.renvatro.android.vigicontrol.service.connectivity.impl;

import androidx.collection.LongSparseArray;

import com.renvatro.android.vigicontrol.service.connectivity.Packet;
import com.renvatro.android.vigicontrol.service.connectivity.PacketSender;

public class SendPacketService {
    LongSparseArray<PacketQueue> queues;
    private static SendPacketService instance = null;
    private static long lastQueueId = 0;
    /**
     * Creates the single instance lazily on the first call.
     */
    public static SendPacketService getInstance(){

        if(instance == null)
            instance = new SendPacketService();

        return instance;
    }

    private SendPacketService()
    {
        lastQueueId = 0;
        queues = new LongSparseArray<>();
    }

    public long createQueue(PacketSender sender)
    {
        // Ids start at 1 and rise by one for each queue. Queues are never removed here, so an id
        // is never reused.
        lastQueueId++;
        PacketQueue queue = new PacketQueue(lastQueueId, sender);
        queues.put(lastQueueId, queue);
        return lastQueueId;
    }

    public void sendPacket(Packet packet, long queueId)
    {
        PacketQueue queue = queues.get(queueId);
        if(queue != null)
            queue.sendPacket(packet);
    }

    public void cancelPacket(String packetId, long queueId)
    {
        PacketQueue queue = queues.get(queueId);
        if(queue != null)
            queue.removePacket(packetId);
    }

    public void  cancelAllPackets(long queueId) {
        PacketQueue queue = queues.get(queueId);
        if(queue != null)
            queue.cancelAllPackets();
    }
}
