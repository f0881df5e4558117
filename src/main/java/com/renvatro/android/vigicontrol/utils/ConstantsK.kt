/*
 * Holds the app's shared constants: intent action strings, event names, integer codes for event
 * kinds and user types, protocol and port strings, and event codes that are read from string
 * resources. Most values are fixed. The resource-backed codes have no resource text until
 * loadEventsCodes runs with a Context, and then they are filled in the language of that Context's
 * configuration. Many fields are var, so any caller can reassign them at runtime. Every reader
 * sees the same values because the object is a single process-wide instance.
 */
package com.renvatro.android.vigicontrol.utils

import android.content.Context
import com.renvatro.android.vigicontrol.R

/**
 * As a Kotlin object this has one instance per process, created on first access, so a write to any
 * var field here is seen by every other caller.
 */
object ConstantsK {

    // Constantes para CP en app
    const val INTENT_TRACKING_SERVICE = "com.renvatro.android.cleanapp.TRACKING_SERVICE"
    /**
     * Android matches intent actions by exact string equality, so a sender and a receiver must
     * both use the same constant for the action to be delivered.
     */
    const val INTENT_STOP_TRACKING_SERVICE = "com.renvatro.android.cleanapp.STOP_TRACKING_SERVICE"
    const val INTENT_FOREGROUND_SERVICE = "com.renvatro.android.cleanapp.FOREGROUND_SERVICE"
    const val INTENT_MAN_ALIVE_SERVICE = "com.renvatro.android.cleanapp.MAN_ALIVE_SERVICE"
    const val INTENT_MAN_ALIVE_PUBLISH = "com.renvatro.android.cleanapp.MAN_ALIVE_PUBLISH"
    const val INTENT_MAN_ALIVE_CHECK = "com.renvatro.android.cleanapp.MAN_ALIVE_CHECK"
    const val INTENT_MAN_ALIVE_CANCEL = "com.renvatro.android.cleanapp.MAN_ALIVE_CANCEL"
    const val INTENT_MAN_ALIVE_ENABLE_BUTTON = "com.renvatro.android.cleanapp.MAN_ALIVE_ENABLE_BUTTON"
    const val INTENT_MAN_ALIVE_DISABLE_BUTTON = "com.renvatro.android.cleanapp.MAN_ALIVE_DISABLE_BUTTON"
    const val INTENT_NO_MOTION_SERVICE = "com.renvatro.android.cleanapp.NO_MOTION_SERVICE"

    // Codigos de eventos
    var NO_ALARM: String = "NO_ALARM"
    /**
     * These event names are String vars rather than const vals, so they are read through property
     * accessors and can be reassigned at runtime, unlike the inlined action strings above.
     */
    var SOS: String = "SOS"
    var MAN_ALIVE  : String = "MAN_ALIVE"
    var ROUND: String ="ROUND"
    var ROUND_ARRIVAL: String ="ROUND_ARRIVAL"
    var ROUND_DEPARTURE: String ="ROUND_DEPARTURE"
    var ROUND_NEWS: String ="ROUND_NEWS"
    var BEACON_START: String ="BEACON_START"
    var BEACON_STOP: String ="BEACON_STOP"
    var USER_LOGIN: String ="USER_LOGIN"
    var USER_LOGOUT: String ="USER_LOGOUT"

    /**
     * Event kinds are told apart only by these integers, so the values 1 and 2 must stay distinct
     * for comparisons against them to work.
     */
    var FILE_EVENT : Int = 1
    var ALARM_EVENT : Int = 2

    // Tipos de usuario
    var USER_TYPE_SUPERIOR : Int = 1
    /**
     * User types are the integers 1, 2 and 3; any code comparing against them depends on these
     * exact numbers staying distinct.
     */
    var USER_TYPE_NORMAL   : Int = 2
    var USER_TYPE_BAJO   : Int = 3

    // Constantes para protocolos y puertos
    var DEFAULT_HTTPS_PORT = "443"
    /**
     * The port is stored as a String, not an Int, so any caller that needs a number must parse it.
     */
    var PROTOCOL_HTTP = "http"
    var PROTOCOL_HTTPS = "https"

    // Radio minimo de geofence
    const val GEOFENCE_MIN_RADIUS = 40L

    // Frecuencia de envio del evento latido
    var HEART_BEAT_RATE : Int = 2

    // Numeros de carrete
    const val CARRETE_DIS = 0
    /**
     * Both are compile-time constants, so their values are copied into every use site when the
     * code is compiled.
     */
    const val CARRETE_EN = 1

    // Codigos de eventos cargados desde los recursos
    var EVENT_ALARM_SOS = ""
    /**
     * Online event codes are filled from string resources by loadEventsCodes, which replaces their
     * initial values.
     */
    var EVENT_ALARM_SOS_CANCEL = ""
    var EVENT_ALARM_ALIVE = ""
    var EVENT_ALARM_ALIVE_FAIL = ""
    var EVENT_ALARM_TEST = ""
    var EVENT_ALARM_NEWS = ""
    var EVENT_ALARM_ARRIVAL  = ""
    var EVENT_ALARM_DEPARTURE  = ""
    var EVENT_BEACON_START  = ""
    var EVENT_BEACON_STOP  = ""
    var EVENT_USER_LOGIN  = ""
    var EVENT_USER_LOGOUT  = ""
    var EVENT_ALARM_NOMOVE = ""
    var EVENT_ALARM_HEARTBEAT = ""

    // Codigos de eventos offline
    var EVENT_ALARM_SOS_OFFLINE = ""
    /**
     * Each offline code pairs with the online field of the same name without the _OFFLINE suffix,
     * and loadEventsCodes fills it at the same time.
     */
    var EVENT_ALARM_SOS_CANCEL_OFFLINE = ""
    var EVENT_ALARM_ALIVE_OFFLINE = ""
    var EVENT_ALARM_ALIVE_FAIL_OFFLINE = ""
    var EVENT_ALARM_TEST_OFFLINE = ""
    var EVENT_ALARM_NEWS_OFFLINE = ""
    var EVENT_ALARM_ARRIVAL_OFFLINE = ""
    var EVENT_ALARM_DEPARTURE_OFFLINE = ""
    var EVENT_BEACON_START_OFFLINE = ""
    var EVENT_BEACON_STOP_OFFLINE = ""
    var EVENT_USER_LOGIN_OFFLINE = ""
    var EVENT_USER_LOGOUT_OFFLINE = ""
    var EVENT_ALARM_NOMOVE_OFFLINE = ""
    var EVENT_ALARM_HEARTBEAT_OFFLINE = ""

    // Carga los eventos segun la configuracion de idioma del equipo
    fun loadEventsCodes(context: Context) {

        // getString resolves against the Context's current configuration, so these values follow
        // the device language at the time of the call; calling again after a locale change
        // refreshes all of them.
        EVENT_ALARM_SOS = context.getString(R.string.event_alarm_sos)
        EVENT_ALARM_SOS_CANCEL = context.getString(R.string.event_alarm_sos_cancel)
        EVENT_ALARM_ALIVE = context.getString(R.string.event_alarm_alive)
        EVENT_ALARM_ALIVE_FAIL = context.getString(R.string.event_alarm_alive_fail)
        EVENT_ALARM_TEST = context.getString(R.string.event_alarm_test)
        EVENT_ALARM_NEWS = context.getString(R.string.event_alarm_news)
        EVENT_ALARM_ARRIVAL = context.getString(R.string.event_alarm_arrival)
        EVENT_ALARM_DEPARTURE  = context.getString(R.string.event_alarm_departure)
        EVENT_BEACON_START  = context.getString(R.string.event_beacon_start)
        EVENT_BEACON_STOP  = context.getString(R.string.event_beacon_stop)
        EVENT_USER_LOGIN  = context.getString(R.string.event_user_login)
        EVENT_USER_LOGOUT  = context.getString(R.string.event_user_logout)
        EVENT_ALARM_NOMOVE = context.getString(R.string.event_alarm_nomove)
        EVENT_ALARM_HEARTBEAT = context.getString(R.string.event_heartbeat)

        // The offline codes read their own _offline string resources, as Constants does.
        EVENT_ALARM_SOS_OFFLINE = context.getString(R.string.event_alarm_sos_offline)
        // This block mirrors the online one field for field, so adding an event means adding a
        // field, its resource and one assignment in each block.
        EVENT_ALARM_SOS_CANCEL_OFFLINE = context.getString(R.string.event_alarm_sos_cancel_offline)
        EVENT_ALARM_ALIVE_OFFLINE = context.getString(R.string.event_alarm_alive_offline)
        EVENT_ALARM_ALIVE_FAIL_OFFLINE = context.getString(R.string.event_alarm_alive_fail_offline)
        EVENT_ALARM_TEST_OFFLINE = context.getString(R.string.event_alarm_test_offline)
        EVENT_ALARM_NEWS_OFFLINE = context.getString(R.string.event_alarm_news_offline)
        EVENT_ALARM_ARRIVAL_OFFLINE = context.getString(R.string.event_alarm_arrival_offline)
        EVENT_ALARM_DEPARTURE_OFFLINE  = context.getString(R.string.event_alarm_departure_offline)
        EVENT_BEACON_START_OFFLINE  = context.getString(R.string.event_beacon_start_offline)
        EVENT_BEACON_STOP_OFFLINE  = context.getString(R.string.event_beacon_stop_offline)
        EVENT_USER_LOGIN_OFFLINE  = context.getString(R.string.event_user_login_offline)
        EVENT_USER_LOGOUT_OFFLINE  = context.getString(R.string.event_user_logout_offline)
        EVENT_ALARM_NOMOVE_OFFLINE = context.getString(R.string.event_alarm_nomove_offline)
        EVENT_ALARM_HEARTBEAT_OFFLINE = context.getString(R.string.event_heartbeat_offline)
    }
}
