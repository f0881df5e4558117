/*
 * Dialog button listener that only dismisses the dialog it is attached to; one shared instance
 * serves every dialog.
 */
package com.renvatro.android.vigicontrol.features.roundmap

import android.content.DialogInterface

internal object DismissOnClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.dismiss()
}
