/*
 * Carries a success flag, a total count and a list of Checkpoint rows.
 */
package com.renvatro.android.vigicontrol.model

class  CheckPointResponse(
    var success: Boolean,
    var total : Int,
    var rows : List<Checkpoint>
)
