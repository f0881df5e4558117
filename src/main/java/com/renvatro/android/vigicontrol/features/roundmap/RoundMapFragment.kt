package com.renvatro.android.vigicontrol.features.roundmap

// TODO: Rename parameter arguments, choose names that match
private const val ARG_PARAM1 = "param1"
/**
 * Bundle keys for this fragment's arguments. Whoever writes the bundle and whoever reads it must
 * use these same keys.
 */
private const val ARG_PARAM2 = "param2"
