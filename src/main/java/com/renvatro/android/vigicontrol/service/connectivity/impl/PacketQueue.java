/*
 * Sends packets through one PacketSender in first-in, first-out order, so only the head of the
 * list is sent while the rest wait. sendPacket appends a packet and starts it only if the list was
 * empty. The sender reports back to this queue, which treats every callback as the head's result:
 * it notifies the head's own listener, drops the head and starts the next packet. Removing or
 * cancelling packets clears their listeners, so later callbacks do not reach them.
 */
package com.renvatro.android.vigicontrol.service.connectivity.impl;

import android.util.Log;

import com.renvatro.android.vigicontrol.service.connectivity.Packet;
import com.renvatro.android.vigicontrol.service.connectivity.PacketSender;
import com.renvatro.android.vigicontrol.service.connectivity.PacketSenderListener;

import java.util.ArrayList;
import java.util.Iterator;

public class PacketQueue implements PacketSenderListener {
    private static final String TAG = "@-PacketSender";
    private PacketSender sender;
    private ArrayList<Packet> queue;
    /**
     * Set by the owner; passed to packet listeners so they can tell which queue reported.
     */
    private long id;

    public PacketQueue(long id, PacketSender sender){
        this.id = id;
        // Takes the sender's listener slot, so every completion, failure or progress event of this
        // sender arrives here.
        sender.setListener(this);
        this.sender = sender;
        queue = new ArrayList<>();
    }

    public long getId() {
        return id;
    }

    public void sendPacket(Packet packet)
    {
        queue.add(packet);
        // A size of 1 means the list was empty before the add, so nothing is being sent. For
        // example, adding A then B sends A at once, and B is sent from removeFirstAndContinue when
        // A ends.
        if(queue.size() == 1)
            sender.sendPacket(packet);

        Log.d(TAG, "Agregado packet a cola " + id + " Total " + queue.size());
    }

    /**
     * Stops the current send and empties the list. If the head's callback still arrives, it finds
     * an empty list and is ignored.
     */
    public void cancelAllPackets() {
        sender.cancel();
        try {
            for (Iterator<Packet> iterator = queue.iterator(); iterator.hasNext(); ) {
                Packet p = iterator.next();
                p.setListener(null);
                iterator.remove();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * The packetId argument is not compared; the result goes to the head. The listener is cleared
     * after notifying, so a packet is told at most once.
     */
    @Override
    public void onSendComplete(String packetId, String msg) {
        if(!queue.isEmpty())
        {
            Packet p = queue.get(0);
            if(p.getListener() != null)
            {
                p.getListener().onSendComplete(p.getId(), id, msg);
                p.setListener(null);
            }

            removeFirstAndContinue();
        }
    }

    /**
     * Same flow as onSendComplete, with the failure callback. The next packet is still sent, so
     * one failure does not hold up the packets behind it.
     */
    @Override
    public void onSendFailed(String packetId){
        if(!queue.isEmpty())
        {
            Packet p = queue.get(0);
            if(p.getListener() != null)
            {
                p.getListener().onSendFailed(p.getId(), id);
                p.setListener(null);
            }
            removeFirstAndContinue();
        }
    }

    /**
     * Forwards progress to the head's listener and leaves the list unchanged.
     */
    @Override
    public void onSendProgress(int progress) {
        if(!queue.isEmpty())
        {
            Packet p = queue.get(0);
            if(p.getListener() != null)
                p.getListener().onSendProgress(progress);
        }
    }

    /**
     * Called only after the head has finished, so it starts exactly one new send when packets
     * remain.
     */
    private void removeFirstAndContinue()
    {
        if(!queue.isEmpty()) {
            queue.remove(0);
            if(!queue.isEmpty()) {
                Log.d(TAG, "Cola " + id + " Pendientes " + queue.size());
                sender.sendPacket(queue.get(0));
            }
        }
    }

    /**
     * Removes every packet with this id, not just the first. If the head matches, its send is
     * cancelled first. For example, with [A, B, C], removing B just drops it, while removing A
     * cancels A and then sends B.
     */
    public void removePacket(String packetId)
    {
        if(!queue.isEmpty())
        {
            boolean headRemoved = queue.get(0).getId().equals(packetId);
            if(headRemoved)
            {
                Log.d(TAG, "Cancelando envio" + queue.get(0).getId());
                sender.cancel();
            }
            for (Iterator<Packet> iterator = queue.iterator(); iterator.hasNext();) {
                Packet p = iterator.next();
                Log.d(TAG, "Actual " + p.getId() + " A borrar " + packetId);

                if(p.getId().equals(packetId))
                {
                    Log.d(TAG, "Borrado" + p.getId());
                    p.setListener(null);
                    iterator.remove();
                }
            }
            // The new head is sent only when the previous head was the packet removed.
            if(headRemoved && !queue.isEmpty()) {
                Log.d(TAG, "Cola " + id + " Pendientes " + queue.size());
                sender.sendPacket(queue.get(0));
            }
        }
    }

}
