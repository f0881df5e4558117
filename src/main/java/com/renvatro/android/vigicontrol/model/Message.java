/*
 * Holds one message as a mutable, serializable bean and converts it to and from the JSON the
 * server exchanges. parseJSON fills the string fields from a received object, defaulting missing
 * keys, and then reads the nested Customdata text for alarmName and EventId. DateCreated is kept
 * as text; getParsedDateCreated turns it into a Date, and both getFriendlyDateCreated and
 * getPostJSON build on that. getPostJSON writes the message back with dates in a
 * "\/Date(millis-0300)\/" shape and also stamps DateRead with the current time, so calling it
 * changes the object.
 */
package com.renvatro.android.vigicontrol.model;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Serializable  {

    /**
     * Both formatters are static, so every instance shares them; Locale.US keeps AM/PM parsing
     * independent of the device language. Example: "3/5/2021 02:15:30 PM" parses as 5 March 2021,
     * 14:15:30 local time.
     */
    private static final SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy hh:mm:ss a", Locale.US);
    /**
     * Display pattern with a 24-hour clock, day before month, and no seconds.
     */
    private static final SimpleDateFormat formatFriendly = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
    /**
     * Status codes are compared as strings; getRead treats both READ and ARCHIVED as read.
     */
    public static final String STATUS_UNREAD = "0";
    public static final String STATUS_READ = "1";
    public static final String STATUS_ARCHIVED = "2";
    private String Id;
    private String Name;
    private String Body;
    private String DateCreated;
    private String DateCreatedIso;
    private String FromId;
    private String FromTypeId;
    private String FromName;
    private String MessageType;
    private String Status;
    private String ToId;
    private String ToTypeId;
    private String CustomData;
    private String DateRead;
    private String alarmName;
    private String EventId;
    private Boolean read = false;
    /**
     * Selection flag that parseJSON and getPostJSON leave untouched.
     */
    private boolean selected = false;
    /**
     * Raw text of the last object passed to parseJSON; the constructor and setters do not update
     * it.
     */
    private String json;

    public Message() {

    }

    /**
     * Copies the fourteen values as given; alarmName, EventId and json stay null because only
     * parseJSON fills them.
     */
    public Message(String id, String name, String body, String dateCreated, String dateCreatedIso, String fromId, String fromTypeId, String fromName, String messageType, String status, String toId, String toTypeId, String customdata, String dateRead) {
        Id = id;
        Name = name;
        Body = body;
        DateCreated = dateCreated;
        DateCreatedIso = dateCreatedIso;
        FromId = fromId;
        FromTypeId = fromTypeId;
        FromName = fromName;
        MessageType = messageType;
        Status = status;
        ToId = toId;
        ToTypeId = toTypeId;
        CustomData = customdata;
        DateRead = dateRead;
    }

    public void  parseJSON(JSONObject source) {
        this.json = source.toString();

        // Missing keys fall back to "0" for Id and an empty string for the rest, so every field
        // set here is non-null afterwards.
        Id = source.optString("Id", "0");
        Name = source.optString("Name", "");
        Body = source.optString("Body", "");
        DateCreated = source.optString("DateCreated", "");
        DateCreatedIso = source.optString("DateCreatedIso", "");
        FromId = source.optString("FromId", "");
        FromTypeId = source.optString("FromTypeId", "");
        FromName = source.optString("FromName", "");
        MessageType = source.optString("MessageType", "");
        Status = source.optString("Status", "");
        ToId = source.optString("ToId", "");
        ToTypeId = source.optString("ToTypeId", "");
        // The incoming key is spelled "Customdata", and getPostJSON writes it back under that same
        // key.
        CustomData = source.optString("Customdata", "");
        DateRead = source.optString("DateRead", "");

        // CustomData carries a JSON document inside a string; if it does not parse, the exception
        // is dropped and alarmName and EventId keep whatever values they had before.
        if ( CustomData != null && !CustomData.equals("") ) {
            try {
                JSONObject d = new JSONObject(CustomData);
                this.alarmName = d.optString("cod_cdescripcion", "");
                // A null default means EventId stays null, not empty, when the nested object lacks
                // rec_iid.
                this.EventId = d.optString("rec_iid", null);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Falls back to the current time when DateCreated does not match the pattern, so callers
     * always get a Date but cannot tell a parse failure from a message created just now.
     */
    public Date getParsedDateCreated() {
        Date result = new Date();
        try {
            result = format.parse(DateCreated);
        } catch (ParseException e) {
        }

        return result;
    }

    /**
     * Reformats the parsed creation date, so "3/5/2021 02:15:30 PM" becomes "05/03/2021 14:15";
     * any exception yields an empty string.
     */
    public String getFriendlyDateCreated() {
        String result = "";

        try {
            Date parsedDate = getParsedDateCreated();
            result = formatFriendly.format(parsedDate);
        }catch(Exception e) {

        }

        return result;
    }

    /**
     * DateCreated goes out as the epoch milliseconds of the parsed date and DateRead as the
     * milliseconds of this call, and both get the fixed suffix -0300 whatever the device zone.
     */
    public String getPostJSON() {
        JSONObject result = new JSONObject();
        Date dCreated = getParsedDateCreated();
        Date dRead = new Date();

        String sRead = "";
        String sCreated = "";

        sCreated = (dCreated.getTime() + "-0300");
        sRead = (dRead.getTime() + "-0300");
        // Changes this object: DateRead now holds the bare millis-plus-suffix text, not the
        // wrapped wire form.
        setDateRead(sRead);

        try {
            result.put("Id", this.Id);
            result.put("Name", this.Name);
            result.put("Body", this.Body);
            result.put("Customdata", this.CustomData);
            result.put("DateCreated", "\\/Date(" + sCreated + ")\\/");
            result.put("DateRead", "\\/Date(" + sRead + ")\\/");
            result.put("FromId", this.FromId);
            result.put("FromTypeId", this.FromTypeId);
            result.put("MessageType", this.MessageType);
            result.put("Status", this.Status);
            result.put("ToId", this.ToId);
            result.put("ToTypeId", this.ToTypeId);

            // This collapses the three backslashes in the two date values back to one, so the wire
            // text is "\/Date(1600000000000-0300)\/". FromName, DateCreatedIso and alarmName are
            // never sent.
            return result.toString()
                    .replace("\"\\\\\\/Date(" + sCreated + ")\\\\\\/\"", "\"\\/Date(" + sCreated + ")\\/\"")
                    .replace("\"\\\\\\/Date(" + sRead + ")\\\\\\/\"", "\"\\/Date(" + sRead + ")\\/\"");

        } catch (JSONException e) {
            // When a put fails, the caller gets an empty string instead of JSON.
            e.printStackTrace();
        }

        return "";
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getBody() {
        return Body;
    }

    public void setBody(String body) {
        Body = body;
    }

    public String getDateCreated() {
        return DateCreated;
    }

    public void setDateCreated(String dateCreated) {
        DateCreated = dateCreated;
    }

    public String getDateCreatedIso() {
        return DateCreatedIso;
    }

    public void setDateCreatedIso(String dateCreatedIso) {
        DateCreatedIso = dateCreatedIso;
    }

    public String getFromId() {
        return FromId;
    }

    public void setFromId(String fromId) {
        FromId = fromId;
    }

    public String getFromTypeId() {
        return FromTypeId;
    }

    public void setFromTypeId(String fromTypeId) {
        FromTypeId = fromTypeId;
    }

    public String getFromName() {
        return FromName;
    }

    public void setFromName(String fromName) {
        FromName = fromName;
    }

    public String getMessageType() {
        return MessageType;
    }

    public void setMessageType(String messageType) {
        MessageType = messageType;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public String getToId() {
        return ToId;
    }

    public void setToId(String toId) {
        ToId = toId;
    }

    public String getToTypeId() {
        return ToTypeId;
    }

    public void setToTypeId(String toTypeId) {
        ToTypeId = toTypeId;
    }

    public String getCustomData() {
        return CustomData;
    }

    public void setCustomData(String customdata) {
        CustomData = customdata;
    }

    public String getDateRead() {
        return DateRead;
    }

    public void setDateRead(String dateRead) {
        DateRead = dateRead;
    }

    /**
     * Reads Status directly, so the answer depends only on the status code, not on DateRead.
     */
    public Boolean getRead() {
        return (Status.equals(STATUS_READ) || Status.equals(STATUS_ARCHIVED));
    }

    public boolean isSelected() {
       return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getAlarmName() {
        return alarmName;
    }

    public void setAlarmName(String alarmName) {
        this.alarmName = alarmName;
    }

    public String getEventId() {
        return EventId;
    }

    public void setEventId(String eventId) {
        EventId = eventId;
    }
}
