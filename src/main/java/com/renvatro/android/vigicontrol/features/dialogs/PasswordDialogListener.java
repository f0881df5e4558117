/*
 * Receives the password dialog's result; the shown code only passes true.
 */
package com.renvatro.android.vigicontrol.features.dialogs;

public interface PasswordDialogListener {
	void onFinished(boolean passwordOK);
}
