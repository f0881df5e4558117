package com.renvatro.android.vigicontrol.features.settings.checkpoint

/**
 * Private to this file, so no other file can read this key.
 */
private const val ARG_CHECKPOINT = "CHECKPOINT"
