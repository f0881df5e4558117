/*
 * Holds the nfc, qr, beacon and cpoint codes of an arrival. They are passed to the constructor in
 * that order and exposed only through getters, with no setters.
 */
package com.renvatro.android.vigicontrol.model;

/**
 * The codes of the last round arrival, repeated by the following departure.
 */
public class ArrivalMarker {

    private String nfc;
    private String qr;
    private String beacon;
    private String cpoint;

    public ArrivalMarker(String nfc, String qr, String beacon, String cpoint) {
        this.nfc = nfc;
        this.qr = qr;
        this.beacon = beacon;
        this.cpoint = cpoint;
    }

    public String getNfc() {
        return nfc;
    }

    public String getQr() {
        return qr;
    }

    public String getBeacon() {
        return beacon;
    }

    public String getCpoint() {
        return cpoint;
    }
}
