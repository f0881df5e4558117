/*
 * Empty event type with no fields or behaviour; any meaning comes from the type alone.
 */
package com.renvatro.android.vigicontrol.features.home.event;

public class NewAssignEvent {
    public NewAssignEvent() {

    }
}
