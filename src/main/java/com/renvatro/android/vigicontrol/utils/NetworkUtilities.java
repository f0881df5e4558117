/*
 * Reports whether the active network is both available and connected, as seen by
 * ConnectivityManager.
 */
package com.renvatro.android.vigicontrol.utils;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkUtilities {

	public static boolean checkInternetConnection(Context context) {

		boolean result  = false;

		try {

			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			// A null active network short-circuits the check, so result stays false.
			if(connectivityManager.getActiveNetworkInfo() != null && 
					connectivityManager.getActiveNetworkInfo().isAvailable() && 
					connectivityManager.getActiveNetworkInfo().isConnected()) {
				result = true;
			}

		} catch (Exception e) {
			result = true; //consider up if error occur on checking connection
		}

		return result;
	}
}
