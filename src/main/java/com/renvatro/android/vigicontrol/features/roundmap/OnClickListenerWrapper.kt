/*
 * Adapts a Kotlin function taking a dialog and an index to DialogInterface.OnClickListener,
 * passing the dialog and the clicked button index straight through on each click.
 */
package com.renvatro.android.vigicontrol.features.roundmap

import android.content.DialogInterface

class OnClickListenerWrapper(private val function: (DialogInterface, Int) -> Unit) :
    DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) = function(di,i)
}
