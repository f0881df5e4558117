/*
 * Holds one alarm event with its codes, account, device, position and attached media ids, and
 * renders it as a single-quoted object-literal string in three forms. getData is the server body,
 * getDataForSms uses short keys, and getDataBuffer is the local event buffer body, where the alarm
 * code is first mapped through BufferEvent. Each form stamps the time of the call, or the stored
 * date once useCurrentDateTime is false. The log hooks write readable lines to LogRepository, and
 * addEventToBuffer stores a STANDBY row unless a pending row already holds the same body.
 */
package com.renvatro.android.vigicontrol.service.connectivity.impl;

import android.net.Uri;

import com.renvatro.android.vigicontrol.application.RenvaTroApplication;
import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.model.buffer.BufferEvent;
import com.renvatro.android.vigicontrol.service.connectivity.Packet;
import com.renvatro.android.vigicontrol.service.connectivity.PacketBuffer;
import com.renvatro.android.vigicontrol.service.connectivity.SendPacketServiceListener;
import com.renvatro.android.vigicontrol.utils.ToolBox;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EventPacket implements Packet, PacketBuffer {
    private SendPacketServiceListener listener;
    private String alarmName;
    /**
     * Joined with packetseq to form getId(), and logged as PacketId.
     */
    private int packetid;
    private int packetseq;
    private String alarm;
    private String accountid;
    private String latitude;
    private String longitude;
    private String accuracy;
    /**
     * Sent trimmed as eventZone by getData and getDataBuffer; the SMS form leaves it out.
     */
    private String identificacionAlarma;
    private String photoId;
    private String videoId;
    private String qrCode;
    private String beacon;
    /**
     * Sent as news with ' encoded; logSendAttempt reports only whether it is empty.
     */
    private String message;
    /**
     * Written as an unquoted number in every body and returned by getEventUser.
     */
    private long eventUser;
    private String audioId;
    private String imei;
    private String checkpointId;
    private String nfc;

    /**
     * Read through getSendSmsOnFail; the constructor sets it true.
     */
    boolean sendSms;
    int priority;
    private String contentType;
    /**
     * Epoch milliseconds, stamped into a body only when useCurrentDateTime is false.
     */
    private long date;
    private String positionSource;
    private String id;
    /**
     * Starts true, so each body carries the time it was built and date is ignored.
     */
    private boolean useCurrentDateTime;
    /**
     * Written unquoted in every body; the constructor replaces the initial 0.
     */
    private int battery = 0;

    /**
     * Sent as source by getData and getDataBuffer; the SMS form sends src 'VG' instead.
     */
    private static final String SOURCE = "Track";

    /**
     * Every new event starts with priority 0, SMS fallback on, a form-urlencoded UTF-8 content
     * type and useCurrentDateTime true.
     */
    public EventPacket(SendPacketServiceListener listener, long date, String alarmName, int packetid,
                       int packetseq, String alarm, String accountid, String IMEI, String latitude,
                       String longitude, String accuracy, String positionSource,
                       String identificacionAlarma, String photoId, String qrCode, String beacon,
                       String message, long eventUser, String audioId, String checkPointId, String nfc, int battery, String videoId) {

        this.listener = listener;
        this.date = date;
        this.priority = 0;
        this.sendSms = true;
        this.alarmName = alarmName;
        this.packetid = packetid;
        this.packetseq = packetseq;
        this.alarm = alarm;
        this.accountid = accountid;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.positionSource = positionSource;
        this.identificacionAlarma = identificacionAlarma;
        this.photoId = photoId;
        this.qrCode = qrCode;
        this.beacon = beacon;
        this.message = message;
        this.eventUser = eventUser;
        this.audioId = audioId;
        this.imei = IMEI;
        this.checkpointId = checkPointId;
        this.nfc = nfc;
        this.contentType = "application/x-www-form-urlencoded; charset=utf-8 ";
        this.useCurrentDateTime = true;
        this.battery = battery;
        this.videoId = videoId;
    }


    /**
     * Packet id and sequence joined by a dash, e.g. 12 and 3 give "12-3".
     */
    @Override
    public String getId() {
        return String.valueOf(packetid) + "-" + String.valueOf(packetseq);
    }

    @Override
    public void setId(String id) {
        this.id = id;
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
     * Builds the server body: string fields go inside single quotes, while packetid, packetseq,
     * eventUser and battery are written bare as numbers and the timestamp bare after @.
     */
    @Override
    public String getData() {
        String date = "";
        // A fresh formatter per call; Locale.US keeps the 14 digits, year through second, in ASCII
        // whatever the device language, and the time is taken in the device's default zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        date = dateFormat.format(useCurrentDateTime ? new Date() : new Date(this.date)).toString();
        // identificacionAlarma and message are dereferenced, so both must be non-null; other null
        // fields print as "null". message, qrCode and nfc get ' replaced by %27, so they cannot end
        // their quoted values.
        return
                "{source:'" + SOURCE + "',packetId:" + packetid + ",packetSeq:" + packetseq +
                        ",accountId:'" + accountid + "',IMEI:'" + imei + "',eventCid:'" + alarm +
                        "',eventZone:'" + identificacionAlarma.trim() + "',eventUser:" + eventUser + ",eventDateTime:@" + date + ",imageId:'" + photoId +
                        "',qr:'" + escapeQuote(qrCode) + "',beacon:'" + beacon + "',cpoint:'" + checkpointId + "',nfc:'" + escapeQuote(nfc) +
                        "',news:'" + message.replace("'", "%27") + "',videoId:'" + videoId + "',audioId:'" + audioId +
                        "',battery:" + battery + ",positionInfo:{latitude:'" +
                        latitude + "',longitude:'" + longitude + "',accuracy:'" +
                        accuracy + "',method:'" + positionSource + "'}}";
    }

    /**
     * Short-keyed SMS body with src 'VG'; unlike getData it leaves out packetid,
     * identificacionAlarma and videoId, and writes accountid unquoted as c.
     */
    @Override
    public String getDataForSms() {
        String date = "";
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        date = dateFormat.format(useCurrentDateTime ? new Date() : new Date(this.date)).toString();
        // Uri.encode percent-encodes message but leaves ' as it is, hence the extra %27 replace;
        // Uri.encode returns null for null input, so message must be non-null here as well.
        return
                "{src:'VG',i:'" + alarm + "',b:'" + beacon + "',q:'" + escapeQuote(qrCode) + "',h:'" + checkpointId +
                        "',f:'" + escapeQuote(nfc) + "',p:'" + photoId + "',v:'" + audioId + "',e:'" + imei + "',n:'" + Uri.encode(message).replace("'", "%27") +
                        "',s:" + packetseq + ",c:" + accountid + ",u:" + eventUser +
                        ",d:@" + date + ",o:" + battery + ",po:{t:'" + latitude +
                        "',g:'" + longitude + "',a:'" + accuracy + "',m:'" + positionSource + "'}}";
    }

    @Override
    public boolean getSendSmsOnFail() {
        return sendSms;
    }

    @Override
    public void setSendSmsOnFail(boolean sendSms) {
        this.sendSms = sendSms;
    }

    public String getAlarmName() {
        return alarmName;
    }

    public void setAlarmName(String alarmName) {
        this.alarmName = alarmName;
    }

    public int getPacketid() {
        return packetid;
    }

    public void setPacketid(int packetid) {
        this.packetid = packetid;
    }

    public int getPacketseq() {
        return packetseq;
    }

    public void setPacketseq(int packetseq) {
        this.packetseq = packetseq;
    }

    public String getAlarm() {
        return alarm;
    }

    public void setAlarm(String alarm) {
        this.alarm = alarm;
    }

    public String getAccountid() {
        return accountid;
    }

    public void setAccountid(String accountid) {
        this.accountid = accountid;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
    }

    public String getIdentificacionAlarma() {
        return identificacionAlarma;
    }

    public void setIdentificacionAlarma(String identificacionAlarma) {
        this.identificacionAlarma = identificacionAlarma;
    }

    public void setListener(SendPacketServiceListener listener) {
        this.listener = listener;
    }

    public SendPacketServiceListener getListener() {
        return listener;
    }

    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public String getBeacon() {
        return beacon;
    }

    public void setBeacon(String beacon) {
        this.beacon = beacon;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }


    /**
     * Logs one SEND ALARM line with alarm name and code, a GPS group, a module group and the
     * packet id; Novedad is true or false for a non-empty message, and message must be non-null
     * since equals is called on it.
     */
    @Override
    public void logSendAttempt() {
        ToolBox.getLogDateString();
        String modules = " (QR: " + getQrCode() + ", Beacon: " + getBeacon()
                + ", Battery: " + getBattery() + ", NFC: " + getNfc()
                + ", PhotoId: " + getPhotoId() + ", AudioId: " + getAudioId()
                + ", Novedad: " + String.valueOf(!message.equals("")) + ", CheckPoint: " + checkpointId + ")";
        String gps = " (Lat:" + getLatitude()
                + ", Long:" + getLongitude()
                + ", Acur:" + getAccuracy()
                + ", Src:" + positionSource + ")";
        String text = "SEND ALARM " + alarmName + " " + alarm + " " + gps + " " + modules + " | PacketId: "
                + String.valueOf(packetid);
        LogRepository.addLog(text);
    }


    public void logPacketReceived() {
        String text = "ALARM " + getAlarmName() + " RECEIVED | AlarmCode: "
                + getAlarm() + " | PackedId: "
                + String.valueOf(getPacketid());
        LogRepository.addLog(text);
    }

    @Override
    public void logSendFailed() {
        ToolBox.getLogDateString();
        String text = "ERROR SENDING ALARM " + getAlarmName() + " | AlarmCode: "
                + getAlarm() + " | PackedId: "
                + String.valueOf(getPacketid());
        LogRepository.addLog(text);
    }

    /**
     * Logs a SEND SMS ALARM line with name, position and alarm code; concat requires alarmName to
     * be non-null here, while the other hooks print null for it.
     */
    @Override
    public void logSmsReceived() {
        String gps = " (Lat:" + getLatitude()
                + ", Long:" + getLongitude()
                + ", Acur:" + getAccuracy() + ")";
        String text = "SEND SMS ALARM: " + getAlarmName().concat(gps) + " | AlarmCode: "
                + getAlarm();
        LogRepository.addLog(text);
    }

    @Override
    public void logSmsFailed() {
        String text = "ERROR SENDING SMS ALARM: " + getAlarmName() + " | AlarmCode: "
                + getAlarm();
        LogRepository.addLog(text);
    }

    @Override
    public void logNAK() {
        String text = getAlarmName() + " - NAK received from server";
        LogRepository.addLog(text);
    }

    /**
     * Ignores numAttempt; each retry is logged as the same ERROR SENDING ALARM line as a final
     * failure.
     */
    @Override
    public void logSendRetry(int numAttempt) {
        logSendFailed();
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public long getEventUser() {
        return eventUser;
    }

    public void setEventUser(long eventUser) {
        this.eventUser = eventUser;
    }

    public String getAudioId() {
        return audioId;
    }

    public void setAudioId(String audioId) {
        this.audioId = audioId;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String IMEI) {
        this.imei = IMEI;
    }

    public String getCheckpointId() {
        return checkpointId;
    }

    public void setCheckpointId(String checkPointId) {
        this.checkpointId = checkPointId;
    }

    public String getNfc() {
        return nfc;
    }

    public void setNfc(String nfc) {
        this.nfc = nfc;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getPositionSource() {
        return positionSource;
    }

    public void setPositionSource(String positionSource) {
        this.positionSource = positionSource;
    }


    public boolean isUseCurrentDateTime() {
        return useCurrentDateTime;
    }

    public void setUseCurrentDateTime(boolean useCurrentDateTime) {
        this.useCurrentDateTime = useCurrentDateTime;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }


    /**
     * Same body as getData except eventCid, which holds
     * BufferEvent.Companion.getBufferEventAlarm(alarm) instead of the raw code; this is the text
     * stored in the buffer and compared by addEventToBuffer.
     */
    @Override
    public String getDataBuffer() {
        String date = "";
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        date = dateFormat.format(useCurrentDateTime ? new Date() : new Date(this.date)).toString();
        return
                "{source:'" + SOURCE + "',packetId:" + packetid + ",packetSeq:" + packetseq +
                        ",accountId:'" + accountid + "',IMEI:'" + imei + "',eventCid:'" + BufferEvent.Companion.getBufferEventAlarm(alarm) +
                        "',eventZone:'" + identificacionAlarma.trim() + "',eventUser:" + eventUser + ",eventDateTime:@" + date + ",imageId:'" + photoId +
                        "',qr:'" + escapeQuote(qrCode) + "',beacon:'" + beacon + "',cpoint:'" + checkpointId + "',nfc:'" + escapeQuote(nfc) +
                        "',news:'" + message.replace("'", "%27") + "',videoId:'" + videoId + "',audioId:'" + audioId +
                        "',battery:" + battery + ",positionInfo:{latitude:'" +
                        latitude + "',longitude:'" + longitude + "',accuracy:'" +
                        accuracy + "',method:'" + positionSource + "'}}";
    }

    /**
     * Device-locale, dash-and-colon layout preceded by a newline and "Created ->", unlike the
     * compact US-locale stamp used in the bodies.
     */
    private String getdTimeStamp() {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return  "\nCreated -> " + ( sdf.format(new Date()));
    }

    /**
     * Encodes ' as %27 and passes null through, so a null qrCode or nfc prints as null instead of
     * throwing; e.g. it's becomes it%27s.
     */
    private static String escapeQuote(String value) {
        return value == null ? null : value.replace("'", "%27");
    }

    /**
     * A new buffer row from 0L, the event type and mapped alarm code from BufferEvent's companion,
     * the string STANDBY, a fresh getDataBuffer body and the current epoch milliseconds.
     */
    @Override
    public BufferEvent getBufferEvent() {
        return new BufferEvent(0L,
                BufferEvent.Companion.getEventType(this),
                BufferEvent.Companion.getBufferEventAlarm(alarm),
                "STANDBY",
                getDataBuffer(),
                new Date().getTime());
    }

    /**
     * Inserts getBufferEvent() only when no pending row already contains this body; both DAO calls
     * return their results directly, so they run on the calling thread.
     */
    @Override
    public void addEventToBuffer() {
        String data = getDataBuffer();
        List<BufferEvent> pendingsEvents = RenvaTroApplication.getAppContext().getDbEvent().eventDao().getPendingsEvents();

        // skip if an identical event is already pending
        for(int i = 0; i < pendingsEvents.size(); i++) {
            // A substring test on each row's toString(), so it relies on BufferEvent.toString
            // including the stored body; the eventDateTime stamp is part of the compared text, so
            // with useCurrentDateTime true a row matches only if built in the same second.
            if (pendingsEvents.get(i).toString().contains(data))
                return;
        }

        RenvaTroApplication.getAppContext().getDbEvent().eventDao().insert(getBufferEvent());
    }
}
