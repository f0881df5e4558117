/*
 * Plain holder for a checkpoint with two constructors. Apart from id and description, they fill
 * separate sets of fields. Fields the chosen constructor does not set keep their Java defaults,
 * null or 0.
 */
package com.renvatro.android.vigicontrol.model;

/**
 * A checkpoint as listed in the pickers and stored in the SQLite checkpoints table.
 */
public class CheckpointLegacy {

    private String id;
    private String description;
    private String zone;
    private int type;
    private int onlySms;
    private int tolerance;
    private String reference;

    /**
     * Leaves type, onlySms and tolerance at 0 and reference null.
     */
    public CheckpointLegacy(String id, String description, String zone) {
        this.id = id;
        this.description = description;
        this.zone = zone;
    }

    /**
     * Leaves zone null, so getZone returns null for checkpoints built this way.
     */
    public CheckpointLegacy(String id, String description, int type, int onlySms, int tolerance, String reference) {
        this.id = id;
        this.description = description;
        this.type = type;
        this.onlySms = onlySms;
        this.tolerance = tolerance;
        this.reference = reference;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getZone() {
        return zone;
    }

    public int getType() {
        return type;
    }

    public int getOnlySms() {
        return onlySms;
    }

    public int getTolerance() {
        return tolerance;
    }

    public String getReference() {
        return reference;
    }
}
