/*
 * Mutable holder for a round, filled field by field through setters; no constructor takes values.
 * It keeps an id and a separate database id, the owning user, an ordered list of RoundPosition and
 * a header flag. Which fields are filled depends on how the round is used.
 */
package com.renvatro.android.vigicontrol.model;

import java.util.ArrayList;

/**
 * A round: either a planned route listed in ViewRoundsActivity (a header row groups the rounds of
 * one user), or a created round queued in rounds_queue until SendRoundTask sends it.
 */
public class Round {

    private String id;
    private String dbId;
    private String name;
    private String userId;
    /**
     * Starts as an empty string instead of null, so callers can use it as text without a null
     * check.
     */
    private String userName = "";
    private String idCuenta;
    /**
     * A new Round starts at 0 until setNextPositionToSend changes it.
     */
    private int nextPositionToSend;
    /**
     * Null until setPositions is called. The list is stored by reference, so later changes the
     * caller makes to it show up here.
     */
    private ArrayList<RoundPosition> positions;
    private boolean header;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDbId() {
        return dbId;
    }

    public void setDbId(String dbId) {
        this.dbId = dbId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setIdCuenta(String idCuenta) {
        this.idCuenta = idCuenta;
    }

    public int getNextPositionToSend() {
        return nextPositionToSend;
    }

    public void setNextPositionToSend(int nextPositionToSend) {
        this.nextPositionToSend = nextPositionToSend;
    }

    public ArrayList<RoundPosition> getPositions() {
        return positions;
    }

    public void setPositions(ArrayList<RoundPosition> positions) {
        this.positions = positions;
    }

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }
}
