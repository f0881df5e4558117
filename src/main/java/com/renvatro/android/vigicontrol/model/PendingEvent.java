/*
 * Holds one stored entry, made of a database id, a JSON text payload and an integer type, and
 * rebuilds a file or event packet from that payload on demand. Each parse method reads this.data
 * afresh and passes null as the packet's first constructor argument. If the text is not JSON, or a
 * required key is missing or has the wrong type, the method prints the stack trace and returns
 * null.
 */
package com.renvatro.android.vigicontrol.model;

import com.renvatro.android.vigicontrol.service.connectivity.impl.EventPacket;
import com.renvatro.android.vigicontrol.service.connectivity.impl.FilePacket;

import org.json.JSONException;
import org.json.JSONObject;

public class PendingEvent {
    private String dbId;
    private String data;
    /**
     * Neither parse method checks type, so choosing the parser that fits the payload is up to the
     * caller.
     */
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getDbId() {
        return dbId;
    }

    public void setDbId(String dbId) {
        this.dbId = dbId;
    }

    /**
     * Requires the string keys "file" and "contentType" in the payload.
     */
    public FilePacket parseFilePacket() {
        try {
            JSONObject json = new JSONObject(this.data);
            FilePacket r = new FilePacket(
                    null, json.getString("file"), json.getString("contentType")
            );
            return r;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Every key is required through get*, except battery, which defaults to 0, and videoId, which
     * becomes an empty string when missing; date and eventUser must fit a long.
     */
    public EventPacket parseEventPacket() {
        try {
            JSONObject json = new JSONObject(this.data);
            EventPacket r = new EventPacket(
                    null,
                    json.getLong("date"),
                    json.getString("alarmName"),
                    json.getInt("packetid"),
                    json.getInt("packetseq"),
                    json.getString("alarm"),
                    json.getString("accountid"),
                    json.getString("imei"),
                    json.getString("latitude"),
                    json.getString("longitude"),
                    json.getString("accuracy"),
                    json.getString("positionSource"),
                    json.getString("identificacionAlarma"),
                    json.getString("photoId"),
                    json.getString("qrCode"),
                    json.getString("beacon"),
                    json.getString("message"),
                    json.getLong("eventUser"),
                    json.getString("audioId"),
                    json.getString("checkpointId"),
                    json.getString("nfc"),
                    json.optInt("battery", 0),
                    json.optString("videoId")
            );
            return r;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
