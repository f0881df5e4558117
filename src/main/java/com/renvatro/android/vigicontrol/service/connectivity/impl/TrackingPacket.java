/*
 * Holds one location fix with battery level, sequence number and device data, and turns it into
 * JSON for sending. The sequence also serves as the packet id. Most of the Packet logging hooks
 * are empty. A retry writes log lines, and when retries run out the JSON is stored as a STANDBY
 * BufferEvent in the local event database. SMS fallback is off by default, and no SMS text is
 * produced.
 */
package com.renvatro.android.vigicontrol.service.connectivity.impl;

import android.location.Location;
import android.util.Log;

import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.model.buffer.BufferEvent;
import com.renvatro.android.vigicontrol.service.connectivity.Packet;
import com.renvatro.android.vigicontrol.service.connectivity.SendPacketServiceListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackingPacket implements Packet{
    Location location;
    Date date;
    long sequence;
    float batteryLevel;
    String name;
    String deviceId;
    SendPacketServiceListener listener;
    boolean sendSmsOnFail;
    int priority;
    String contentType;
    /**
     * location must not be null, because the constructor reads it for the log line.
     */
    public TrackingPacket(Location location, Date date,long sequence, float batteryLevel, String name, String deviceId) {
        this.location = location;
        this.date = date;
        this.sequence = sequence;
        this.batteryLevel = batteryLevel;
        this.name = name;
        this.deviceId = deviceId;
        sendSmsOnFail = false;
        priority = 0;
        // Default media type for the JSON body; setContentType can change it.
        contentType = "application/json; charset=utf-8 ";

        // The log line is written when the object is built, so every packet is logged even if it
        // is never sent. Battery is rounded, so 47.6 becomes 48.
        String moreInfo = " (Lat:" + location.getLatitude() + ", Long:" + location.getLongitude() + ", Acur:" + location.getAccuracy() + ", Batt:" + Math.round(this.getBatteryLevel()) + ")";
        LogRepository.addLog("TRACKER: Location updated" + moreInfo);
    }

    @Override
    public String getId() {
        return String.valueOf(sequence);
    }

    /**
     * Non-numeric ids fall back to 0. For example, "abc" sets the sequence to 0, and getId then
     * returns "0".
     */
    @Override
    public void setId(String id) {
        try {
            sequence = Long.valueOf(id);
        } catch (NumberFormatException e) {
            sequence = 0;
        }
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    /**
     * Fixed at 0, and setEventUser discards its argument.
     */
    @Override
    public long getEventUser() {
        return 0;
    }

    @Override
    public void setEventUser(long eventUser) {
    }

    @Override
    public void logSendAttempt() {

    }

    /**
     * Builds the JSON anew on each call from the current fields, so setters called after
     * construction change later sends. The date is written as /Date(millis+zone)/, so 1000 ms in a
     * UTC+1 zone gives /Date(1000+0100)/. Bearing and speed are rounded to whole numbers, and the
     * odometer is fixed at 0.
     */
    @Override
    public String getData() {
        String timeZone = new SimpleDateFormat("Z", Locale.getDefault()).format(date);
        String dateText = "/Date(" + String.valueOf(date.getTime()) + timeZone  + ")/";
        JSONObject object = new JSONObject();
        try {
            object.put("Name",name);
            object.put("sp_cIMEI", deviceId);
            object.put("sp_iOdometro", 0);
            object.put("sp_iSecuencia", this.sequence);
            object.put("sp_iRumbo", Math.round(this.location.getBearing()));
            object.put("sp_iBatt", Math.round(this.batteryLevel));
            object.put("sp_iVelocidad", Math.round(location.getSpeed()));
            object.put("sp_rAccuracy", location.getAccuracy());
            object.put("sp_rLatitud", location.getLatitude());
            object.put("sp_rLongitud", location.getLongitude());
            object.put("sp_tfechahora", dateText);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * No SMS text exists for tracking packets; sendSmsOnFail starts as false.
     */
    @Override
    public String getDataForSms() {
        return null;
    }

    @Override
    public boolean getSendSmsOnFail() {
        return sendSmsOnFail;
    }

    @Override
    public void setSendSmsOnFail(boolean sendSmsOnFail ) {
        this.sendSmsOnFail = sendSmsOnFail;
    }

    @Override
    public void setListener(SendPacketServiceListener listener) {
        this.listener = listener;
    }

    @Override
    public SendPacketServiceListener getListener() {
        return listener;
    }


    @Override
    public void logPacketReceived() {

    }

    @Override
    public void logSmsReceived() {

    }

    @Override
    public void logNAK() {

    }

    @Override
    public void logSmsFailed() {

    }

    @Override
    public void logSendRetry(int numRetry) {
        LogRepository.addLog("TRACKER: Fail to send, retry " + numRetry  );
        Log.i("TrackingService", "Reintento " + String.valueOf(numRetry ) + " del paquete: " + String.valueOf(sequence) );
    }

    /**
     * Called once retries run out. Besides logging, it stores a buffered event whose data is the
     * JSON that getData produces at this moment.
     */
    @Override
    public void logSendFailed() {
        Log.i("TrackingService", "Reintentos agotados paquete: " + String.valueOf(sequence) );
        LogRepository.addLog("TRACKER: Fail to send, skip package");
        RenvaTroApplication.getAppContext().getDbEvent().eventDao().insert(getBufferEvent());
    }

    /**
     * The id 0 and the STANDBY status are fixed values. The timestamp is the time of failure, not
     * the date of the fix.
     */
    private BufferEvent getBufferEvent() {
        return new BufferEvent(0,
                BufferEvent.Companion.getEventType(this),
                BufferEvent.Companion.getBufferEventAlarm("TRACKING") ,
                "STANDBY",
                getData(),
                new Date().getTime()
        );
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public float getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(float batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
