/*
 * Mutable bean for one checkpoint entry of a round, filled through setters, with no constructor
 * arguments. It pairs a location fix (latitude, longitude, accuracy, position source and a Date)
 * with the codes that identified the point. For planned rounds it also holds the server's id, name
 * and description and the time value.
 */
package com.renvatro.android.vigicontrol.model;

import java.util.Date;

/**
 * One checkpoint of a round: where and when it was recorded and how it is identified (QR, NFC,
 * manual checkpoint id or beacon; the unused codes are empty strings). Planned rounds also carry
 * the server's checkpoint id, description and minutes from the start.
 */
public class RoundPosition {

    private String id;
    /**
     * Stores the caller's Date object itself, not a copy, so changing that Date afterwards changes
     * this entry.
     */
    private Date date;
    private int position;
    /**
     * Kept as a whole number; a fractional accuracy must be converted to int before setAccuracy.
     */
    private int accuracy;
    private int time;
    /**
     * Primitive doubles default to 0, so an entry that was never given a fix reads as 0,0 rather
     * than null.
     */
    private double latitude;
    private double longitude;
    private String positionSource;
    /**
     * Like the other String code fields, this starts null. It only holds an empty string if a
     * caller sets one.
     */
    private String beacon;
    private String qrCode;
    private String manualCheckpointId;
    private String nfc;
    /**
     * Like description, this stays null unless a caller sets it.
     */
    private String name;
    private String description;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getPositionSource() {
        return positionSource;
    }

    public void setPositionSource(String positionSource) {
        this.positionSource = positionSource;
    }

    public String getBeacon() {
        return beacon;
    }

    public void setBeacon(String beacon) {
        this.beacon = beacon;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public String getManualCheckpointId() {
        return manualCheckpointId;
    }

    public void setManualCheckpointId(String manualCheckpointId) {
        this.manualCheckpointId = manualCheckpointId;
    }

    public String getNfc() {
        return nfc;
    }

    public void setNfc(String nfc) {
        this.nfc = nfc;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
