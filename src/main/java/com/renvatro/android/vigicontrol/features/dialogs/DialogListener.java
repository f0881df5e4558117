/*
 * Callback whose onFinished CancelAlarmDialog calls with null when the alarm fires.
 */
package com.renvatro.android.vigicontrol.features.dialogs;

public interface DialogListener {

	void onFinished(Object params);
}
