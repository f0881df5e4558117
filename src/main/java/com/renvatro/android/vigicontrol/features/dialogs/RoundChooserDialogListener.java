/*
 * Callbacks for the round chooser's arrival, departure, QR and NFC choices.
 */
package com.renvatro.android.vigicontrol.features.dialogs;

public interface RoundChooserDialogListener {
	void onSelectedArrival();
	void onSelectedDeparture();
	void onSelectedQR();
	void onSelectedNFC();
}
