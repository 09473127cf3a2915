/*
 * Static helpers for great-circle distance and random text.
 */
package com.briderex.android.util;

import java.util.Arrays;
import java.util.Random;

public class Utilities {
	//in meters
	public static double CalculateDistance(double latA, double lonA, double latB, double lonB) {
		// Haversine formula with the Earth's radius in kilometres, scaled by 1000 to give metres,
		// so one degree of latitude gives about 111195.
		double R = 6371;
		double Δφ = Math.toRadians(Math.abs(latA-latB));
		double Δλ = Math.toRadians(Math.abs(lonA-lonB));
		double φ1 = Math.toRadians(latA);
		double φ2 = Math.toRadians(latB);
		double a = Math.pow(Math.sin(Δφ/2),2)+Math.cos(φ1)*Math.cos(φ2)*Math.pow(Math.sin(Δλ/2),2);
		double c = 2 * Math.atan2(Math.sqrt(a),Math.sqrt(1-a));
		double d = R * c;
		return d * 1000;
	}

	public static String createRandomString(int size) {
		Random rn = new Random();
		byte[] cName = new byte[size];
		rn.nextBytes(cName);

		// Gives the bytes as a decimal list, e.g. size 2 gives a string like "[12, -7]" and size 0
		// gives "[]".
		return Arrays.toString(cName);
	}

}
