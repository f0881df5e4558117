/*
 * Pairs two mutable strings, cueIid and cueCnombre, for one selectable account.
 */
package com.renvatro.android.vigicontrol.model

class AccountSelector(
    var cueIid: String,
    var cueCnombre: String
)
