/*
 * Holds enter and exit ids plus mutable flags for exit and finish.
 */
package com.renvatro.android.vigicontrol.model

class MarkerType(
    var idEnter: Long,
    var idExit: Long,
    var isExit: Boolean,
    var isFinish: Boolean
)
