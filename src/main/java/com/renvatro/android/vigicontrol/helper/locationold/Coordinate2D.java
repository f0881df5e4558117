/*
 * Holds a serializable latitude/longitude pair with its accuracy and converts it to an osmdroid
 * point in integer micro-degrees.
 */
package com.renvatro.android.vigicontrol.helper.locationold;

import java.io.Serializable;

import org.osmdroid.util.GeoPoint;

public class Coordinate2D implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public double longitude;
	public double latitude;
	public float accuracy;
	
	public Coordinate2D() {
		super();
	}
	
	public Coordinate2D(double lat, double longi, float accuracy) {
		this.latitude = lat;
		this.longitude = longi;
		this.accuracy = accuracy;
	}
	
	public GeoPoint getAsGeoPoint() {
		// Scaling by 10^6 and then casting truncates toward zero, e.g. latitude 40.4168 becomes
		// 40416800.
		int e6 = (int) Math.pow(10, 6);
	    return new GeoPoint((int) (latitude * e6),(int) (longitude * e6));
	}
}
