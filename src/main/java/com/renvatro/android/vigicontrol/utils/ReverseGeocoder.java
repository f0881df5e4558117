/*
 * Turns a latitude and longitude into an address through the Google Geocoding web service and
 * hands the outcome to a listener. A caller constructs it with coordinate strings, calls execute
 * to send one HttpGetRequest, and may call cancel while that request runs. The listener receives
 * the first result's formatted_address on success. It gets N/A1 when the service status is not OK
 * or lists no results, and N/A2 when the request fails or the response cannot be parsed as JSON.
 */
package com.renvatro.android.vigicontrol.utils;

import com.renvatro.android.vigicontrol.networking.http.HttpGetRequest;
import com.renvatro.android.vigicontrol.networking.http.HttpRequestListener;
import com.renvatro.android.vigicontrol.sharedpreferences.SharedPreferencesRepository;

import java.util.Formatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReverseGeocoder {
	
	private ReverseGeocoderListener listener;
	
	String latitude;
	String longitude;
	
	/**
	 * Null until execute runs, so cancel does nothing before that.
	 */
	HttpGetRequest request;

	public ReverseGeocoder(ReverseGeocoderListener listener, String latitude, String longitude) {
		this.listener   = listener;
		this.latitude   = latitude;
		this.longitude  = longitude;
	}
	
	public void cancel() {
		if (request != null) {
			request.cancel();
		}
	}
	
	public void execute() {
		
		StringBuilder urlString = new StringBuilder();
		Formatter formatter = new Formatter(urlString, Locale.US);
		// Coordinates are inserted exactly as given and joined as latitude,longitude. The API key
		// is read from SharedPreferencesRepository on each execute call, and the whole URL serves
		// as the Formatter pattern.
		formatter.format("https://maps.googleapis.com/maps/api/geocode/json?sensor=false&key=" + SharedPreferencesRepository.getGoogleApiKey()+ "&latlng=".concat(latitude).concat(",").concat(longitude));
		
		request = new HttpGetRequest(urlString.toString(), new HttpRequestListener() {
			
			@Override
			public void onRequestFinished(boolean success, String response) {
				
				if (success){
					
					try {
					
						JSONObject mainObject = new JSONObject(response);
						
						String status = mainObject.getString("status");
						
						if (status.compareTo("OK") != 0) { //if Google Geocode service responds an error
							
							if (listener != null) {
								listener.onReverseGeocoderAsyncTaskFinished("N/A1");
							}
							
						} else {
							
							JSONArray resultsArray = mainObject.getJSONArray("results");
							
							if (resultsArray != null && resultsArray.length() > 0){
								
								JSONObject firstResult = resultsArray.getJSONObject(0);
								
								// A first result without formatted_address yields N/A instead of
								// an error.
								String formattedAddress = firstResult.optString("formatted_address", "N/A"); //send direction 
								
								if (listener != null) {
									listener.onReverseGeocoderAsyncTaskFinished(formattedAddress);
								}
								
							} else {
								
								if (listener != null) {
									listener.onReverseGeocoderAsyncTaskFinished("N/A1");
								}
							}
						}
						
					} catch (Exception e) {
						
						if (listener != null) {
							listener.onReverseGeocoderAsyncTaskFinished("N/A2");
						}
					}
					
					
				} else {
					if (listener != null) {
						listener.onReverseGeocoderAsyncTaskFinished("N/A2");
					}
				}
			}

			@Override
			public void onProgressUpdated (int progress) {
			}
		});
		
		request.execute();
	}

	public ReverseGeocoderListener getListener() {
		return listener;
	}

	public void setListener(ReverseGeocoderListener listener) {
		this.listener = listener;
	}
	
}
