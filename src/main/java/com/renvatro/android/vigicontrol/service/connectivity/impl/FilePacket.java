/*
 * Wraps a file path as a Packet: the path serves as both id and payload, and JsonPostFileSendTask
 * opens it as a File to upload. The content type comes from the caller, SMS fallback starts off
 * and getDataForSms returns an empty string, eventUser reads 0 whatever is set, and only the
 * received and failed hooks write to LogRepository.
 */
package com.renvatro.android.vigicontrol.service.connectivity.impl;

import com.renvatro.android.vigicontrol.features.log.domain.repository.LogRepository;
import com.renvatro.android.vigicontrol.service.connectivity.Packet;
import com.renvatro.android.vigicontrol.service.connectivity.SendPacketServiceListener;

public class FilePacket implements Packet {
    private SendPacketServiceListener listener;
    private String id;
    private String file;
    boolean sendSms;
    int priority;
    private String contentType;

    /**
     * Starts with priority 0 and SMS fallback off, unlike EventPacket, which starts with it on.
     */
    public FilePacket(SendPacketServiceListener listener, String file, String contentType) {
        this.listener = listener;
        this.priority = 0;
        this.contentType = contentType;
        this.sendSms = false;
        this.file = file;
    }

    /**
     * The path doubles as the id, so two packets for the same file share one id.
     */
    @Override
    public String getId() {
        return file;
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
     * Returns the path, not the file contents; the upload task reads the file from it.
     */
    @Override
    public String getData() {
        return file;
    }

    @Override
    public boolean getSendSmsOnFail() {
        return sendSms;
    }

    @Override
    public void setSendSmsOnFail(boolean sendSms) {
        this.sendSms = sendSms;
    }

    public void setListener(SendPacketServiceListener listener) {
        this.listener = listener;
    }

    public SendPacketServiceListener getListener() {
        return listener;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    @Override
    public void logPacketReceived() {
        LogRepository.addLog("FILE RECEIVED: " + file);
    }

    @Override
    public void logSendFailed() {
        LogRepository.addLog("FILE SEND Failed: " + file);
    }

    @Override
    public void logNAK() {

    }

    @Override
    public void logSendAttempt() {

    }

    @Override
    public void logSendRetry(int numAttempt) {

    }

    @Override
    public void logSmsFailed() {

    }

    @Override
    public void logSmsReceived() {

    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public String getDataForSms() {
        return "";
    }

    /**
     * Fixed at 0, as setEventUser below stores nothing.
     */
    @Override
    public long getEventUser() {
        return 0;
    }

    @Override
    public void setEventUser(long eventUser) {

    }
}
