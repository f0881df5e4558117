/*
 * Receives the address text, or an N/A marker, from ReverseGeocoder.
 */
package com.renvatro.android.vigicontrol.utils;

public interface ReverseGeocoderListener {

	public void onReverseGeocoderAsyncTaskFinished(String formattedAddress);
	
}
