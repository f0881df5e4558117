/*
 * Contract for data to send: id, priority, payload and content type, an SMS form with its
 * getSendSmsOnFail flag, a result listener, an eventUser value, and hooks that log each delivery
 * stage.
 */
package com.renvatro.android.vigicontrol.service.connectivity;

public interface Packet {

    String getId();
    void setId(String id);

    void setPriority(int priority);
    int getPriority();

    String getData();

    boolean getSendSmsOnFail();
    void setSendSmsOnFail(final boolean sendSms);

    void setListener(final SendPacketServiceListener listener);
    SendPacketServiceListener getListener();

    void logPacketReceived();
    void logSendFailed();
    void logNAK();
    void logSendAttempt();
    void logSendRetry(int numAttempt);
    void logSmsFailed();
    void logSmsReceived();

    String getContentType();
    void setContentType(String contentType);

    String getDataForSms();

    long getEventUser();
    void setEventUser(final long eventUser);

}
