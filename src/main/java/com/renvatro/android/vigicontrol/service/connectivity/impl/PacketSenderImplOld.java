/*
 * Base for senders that send one packet at a time and turn a task's result into listener
 * callbacks, with retries and an SMS fallback. sendPacket stores the packet, resets the retry
 * count and calls the subclass's executeSendTask, whose task later calls onSendTaskFinished. A
 * success goes straight to the listener. A failure is retried up to TOTAL_RETRIES times, then the
 * packet's SMS text is sent in 110-character parts or the failure is reported. The listener must
 * be set before sending, because the callbacks use it directly.
 */
package com.renvatro.android.vigicontrol.service.connectivity.impl;

import android.util.Log;

import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.service.connectivity.Packet;
import com.renvatro.android.vigicontrol.service.connectivity.PacketSender;
import com.renvatro.android.vigicontrol.service.connectivity.PacketSenderListener;
import com.renvatro.android.vigicontrol.service.connectivity.SendTask;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;
import com.renvatro.android.vigicontrol.utils.SmsSender;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public abstract class PacketSenderImplOld implements PacketSender {

    /**
     * The packet being sent; each sendPacket call replaces it, so callbacks always refer to the
     * latest one.
     */
    protected Packet packet;
    protected SendTask task;
    PacketSenderListener listener;
    /**
     * Retries left for the current packet; reset on each sendPacket.
     */
    int pendingRetries;
    Timer timer;
    /**
     * With a value of 1, a packet gets at most two attempts before the SMS or failure path.
     */
    private final int TOTAL_RETRIES = 1;
    private final static String TAG = "@-PacketSenderImpl";
    public PacketSenderImplOld()
    {}

    public PacketSenderListener getListener() {
        return listener;
    }

    public void setListener(PacketSenderListener listener) {
        this.listener = listener;
    }

    public abstract void executeSendTask();

    @Override
    public void sendPacket(Packet packet)
    {
        if(timer!=null)
            timer.cancel();
        this.packet = packet;
        pendingRetries = TOTAL_RETRIES;
        packet.logSendAttempt();
        executeSendTask();
    }

    public void cancel()
    {
        if(timer!=null)
            timer.cancel();
        if(task != null)
            task.cancel();
    }

    /**
     * With TOTAL_RETRIES at 1, the first failure lowers the count from 1 to 0, logs retry number 1
     * - 0 = 1 and sends again. The second failure finds 0 and goes to the SMS or failure branch.
     */
    void retrySend()
    {
        if(pendingRetries>0) {
            pendingRetries--;
            packet.logSendRetry(TOTAL_RETRIES - pendingRetries);
            executeSendTask();
            Log.d(TAG,  "Reintentos pendientes "+pendingRetries+" packet " + packet.getId() );
        }
        else
        {
            // The SMS fallback needs both the packet's own flag and the app-wide setting;
            // otherwise the failure is logged and the listener is told.
            if(packet.getSendSmsOnFail() && SharedPreferencesRepository.getSmsEnabled() )
            {
                Log.d(TAG,  "Enviando SMS para packet " + packet.getId());
                sendMessage();
            }
            else
            {
                Log.d(TAG,  "Fallo envio packet " + packet.getId());
                packet.logSendFailed();
                listener.onSendFailed(packet.getId() );
            }
        }
    }

    @Override
    public void onSendTaskProgress(int progress)
    {

    }

    /**
     * The task reports here. The msg text is passed on only on success and is dropped when a retry
     * follows.
     */
    public void onSendTaskFinished(boolean success, String msg)
    {
        if(success)
        {
            packet.logPacketReceived();
            listener.onSendComplete(packet.getId(), msg);
        }
        else
            retrySend();
    }

    /**
     * Success means every SMS call returned without throwing. Any exception, including one from a
     * null SMS text reaching length(), reports the packet as failed.
     */
    private void sendMessage() {

        try {
            String sms = packet.getDataForSms();
            Log.d(TAG,  "SMSPacket: " + packet.getDataForSms());
            Log.d(TAG,  "SMSPacket: " + String.valueOf(packet.getDataForSms().length()));
            Log.d(TAG,  "SMSPacket: " + RenvaTroApplication.getAppContext().getSMSAlarmNumber());

            List<String> textParts = new ArrayList<>();
            
            //para concatenar los mensajes divide en bloques de 110 caracteres
            int offset = 0, size = 110;
            // For example, a 250-character text gives the parts 0-110, 110-220 and the last 30
            // characters. An empty text gives no parts, so no SMS is sent, yet the packet is still
            // reported complete.
            while (offset < sms.length()) {
                int offsetnext = offset + size;

                if (offsetnext > sms.length()) {
                    textParts.add(sms.substring(offset));
                    Log.d(TAG,  "SMSPacket: " + sms.substring(offset));
                } else {
                    textParts.add(sms.substring(offset, offsetnext));
                    Log.d(TAG,  "SMSPacket:" + sms.substring(offset, offsetnext));
                }
                offset = offsetnext;
            }
            
            //envias cada bloque a enviar sms con el formato
            //<VG id=[cuenta-usuarioEvento-packetId-posicion/total]>event-data</VG>
            
            for (int i = 0; i < textParts.size(); i++) {
                // The position is 1-based, so three parts are tagged 1/3, 2/3 and 3/3.
                String message = "<VG id=" + RenvaTroApplication.getAppContext().getAccountId() + "-" +
                        packet.getEventUser() + "-" + packet.getId() + "-" + (i + 1) + "/" + textParts.size() + ">" + textParts.get(i) + "</VG>";
                
                SmsSender.sendSMS(RenvaTroApplication.getAppContext().getCurrentViewContext(), RenvaTroApplication.getAppContext().getSMSAlarmNumber(),
                        message, 0);
            }

            // Completion carries an empty message, since SMS gives no server reply.
            packet.logSmsReceived();
            listener.onSendComplete(packet.getId(), "");
        }
        catch (Exception e)
        {
            packet.logSmsFailed();
            listener.onSendFailed(packet.getId());
        }
    }
}
