/*
 * Names the buffered event kinds, with NONE for objects matching no packet class.
 */
package com.renvatro.android.vigicontrol.model.buffer

enum class EventType {
    EVENT, TRACKING, FILE, NONE
}
