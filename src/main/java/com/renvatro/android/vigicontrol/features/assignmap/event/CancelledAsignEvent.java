/*
 * Event object that carries the id of a cancelled assignment.
 */
package com.renvatro.android.vigicontrol.features.assignmap.event;

public class CancelledAsignEvent {

    public String assignId;

    public CancelledAsignEvent(String assignId) {
        this.assignId = assignId;
    }
}
