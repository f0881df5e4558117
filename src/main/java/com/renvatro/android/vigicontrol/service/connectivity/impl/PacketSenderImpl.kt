/*
 * Sends one packet through a subclass-supplied send task, with one retry, then falls back to
 * offline buffering and SMS. sendPacket cancels any timer, resets the retry count and cancelled
 * flag, and calls executeSendTask; the task reports back through onSendTaskFinished. Success logs
 * the packet and tells the listener. Failure, unless cancel was called, goes to retrySend, which
 * either runs executeSendTask again or, with no retries left, buffers PacketBuffer packets and
 * sends an SMS or reports failure. A listener must be set before any result arrives, since
 * getListener throws when none is set.
 */
package com.renvatro.android.vigicontrol.service.connectivity.impl

import android.util.Log

import com.renvatro.android.vigicontrol.application.RenvaTroApplication
import com.renvatro.android.vigicontrol.service.connectivity.Packet
import com.renvatro.android.vigicontrol.service.connectivity.PacketBuffer
import com.renvatro.android.vigicontrol.service.connectivity.PacketSender
import com.renvatro.android.vigicontrol.service.connectivity.PacketSenderListener
import com.renvatro.android.vigicontrol.service.connectivity.SendTask
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository
import com.renvatro.android.vigicontrol.utils.SmsSender

import java.util.Timer

abstract class PacketSenderImpl : PacketSender {

    protected var packet: Packet? = null
    var task: SendTask? = null
    var timer: Timer? = null
    var pendingRetries = 0
    private var cancelled = false
    /**
     * With a value of 1, a packet gets at most two attempts: the first send and one retry.
     */
    private val TOTAL_RETRIES = 1
    var mylistener: PacketSenderListener? = null

    override fun getListener(): PacketSenderListener{
        return mylistener!!
    }

    override fun setListener(listener: PacketSenderListener){
        this.mylistener = listener
    }

    abstract override fun executeSendTask()

    override fun onSendTaskProgress(progress: Int) {}

    override fun onSendTaskFinished(result: Boolean, response: String) {

        if (result) {
            packet!!.logPacketReceived()
            getListener().onSendComplete(packet!!.getId(), response)
        } else if (!cancelled) {
            retrySend()
        }
    }

    override fun sendPacket(packet: Packet) {

        if (timer != null) {
            timer!!.cancel()
        }

        this.packet = packet
        // Resetting here gives each new packet the full retry count, even if the previous packet
        // was still mid-retry.
        pendingRetries = TOTAL_RETRIES
        cancelled = false

        packet.logSendAttempt()

        executeSendTask()
    }

    override fun cancel() {

        cancelled = true
        if (timer != null) {
            timer!!.cancel()
        }
        if (task != null) {
            task!!.cancel()
        }
    }

    private fun retrySend(){

        if (pendingRetries > 0) {

            // The count is decremented first, so the first retry is logged as number 1
            // (TOTAL_RETRIES 1 minus 0 pending).
            pendingRetries--

            packet!!.logSendRetry(TOTAL_RETRIES - pendingRetries)

            executeSendTask()

            Log.d(TAG, "Reintentos pendientes $pendingRetries packet ${packet!!.getId()}")

        } else {
            // This runs before either branch, so a PacketBuffer packet is stored offline even when
            // the SMS path reports it complete.
            addOfflineEvent()

            if (packet!!.getSendSmsOnFail() && SharedPreferencesRepository.getSmsEnabled()) {
                Log.d(TAG, "Enviando SMS para packet ${packet!!.getId()}")
                sendMessage()
            } else {
                Log.d(TAG, "Fallo envio packet ${packet!!.getId()}")
                packet!!.logSendFailed()
                getListener().onSendFailed(packet!!.getId())
            }

        }
    }

    private fun addOfflineEvent(){
        if(packet != null && packet is PacketBuffer){
            (packet as PacketBuffer).addEventToBuffer()
        }
    }

    private fun sendMessage() {
        try {
            val dataForSms = packet!!.getDataForSms()
            Log.d(TAG, "SMSPacket: " + packet!!.getDataForSms())
            val dataForSmsSize = dataForSms.length
            // The payload is cut into 110-character blocks; for example, 250 characters give parts
            // of 110, 110 and 30, and an empty payload gives no parts at all.
            val expectedSmsBlockSize = 110
            Log.d(TAG, "SMSPacket: " + packet!!.getDataForSms().length)
            val destinationNumber = RenvaTroApplication.getAppContext().getSMSAlarmNumber()
            Log.d(TAG, "SMSPacket: $destinationNumber")
            var i = 0
            val partsRequired = ArrayList<String>()

            // Split the payload into SMS-sized chunks
            while (i < dataForSmsSize) {

                if (i + (expectedSmsBlockSize) > dataForSmsSize) {
                    val packetToSend = dataForSms.substring(i)
                    partsRequired.add(packetToSend)
                    Log.d(TAG, "SMSPacket: $packetToSend")
                } else {
                    val packetToSend  = dataForSms.substring(i, i + (expectedSmsBlockSize))
                    partsRequired.add(packetToSend)
                    Log.d(TAG, "SMSPacket:$packetToSend")
                }

                i += (expectedSmsBlockSize)
            }

            for (i in 0 until partsRequired.size) {

                // Each SMS wraps one block with the account id, event user, packet id and part
                // number over total, such as 2/3 for the second of three parts.
                val text = "<VG id=" + RenvaTroApplication.getAppContext().getAccountId() + "-" + packet!!.getEventUser() + "-" + packet!!.getId() + "-" + (i + 1) + "/" +partsRequired.size + ">" + (partsRequired[i]) + "</VG>"
                SmsSender.sendSMS(RenvaTroApplication.getAppContext().getCurrentViewContext(), RenvaTroApplication.getAppContext().getSMSAlarmNumber(), text, 0)
            }

            // Success is reported once every sendSMS call returns without throwing; an exception
            // anywhere in the loop reports failure instead, even if some parts were already sent.
            packet!!.logSmsReceived()
            getListener().onSendComplete(packet!!.getId(), "")

        } catch (e: Exception) {
            packet!!.logSmsFailed()
            getListener().onSendFailed(packet!!.getId())
        }
    }

    companion object {
        private const val TAG = "@-PacketSenderImpl"
    }
}
