/*
 * Base for one send attempt, holding the packet and the sender to report to; execute and cancel do
 * nothing unless overridden.
 */
package com.renvatro.android.vigicontrol.service.connectivity;

public abstract class SendTask {

    protected Packet packet;
    protected PacketSender packetSender;

    public SendTask(PacketSender packetSender, Packet packet) {
        this.packetSender = packetSender;
        this.packet = packet;
    }

    public void execute(){

    }


    public void cancel(){

    }
}
