/*
 * Route summary built from a JSON object, with a compact string form for storing and restoring it.
 * Ordering depends on the static sortMode shared by all instances: 0 sorts by name, and any other
 * value sorts by creation time, newest first.
 */
package com.belsatec.biketracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class RemoteRoute implements Comparable {
	public int routeId = 0;
	public String routeName = "";
	public double distanceKm = 0;
	public Date createdAt = new Date(0);

	public RemoteRoute(JSONObject jsonRoute) {
		SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		// Parsing stops at the first failure. Fields read before it keep their parsed values, and
		// later fields keep their defaults: 0, an empty name and the epoch date.
		try {
			routeId = jsonRoute.getInt("id");
			routeName = jsonRoute.getString("name");
			// The integer distance is divided by 1000.0, so 12345 becomes 12.345.
			distanceKm = jsonRoute.getInt("distance") / 1000.0;
			createdAt = parser.parse(jsonRoute.getString("created_at"));
		}
		catch (Exception e) {
			// ignore
		}	
	}
	
	/**
	 * Static, so changing it reorders every RemoteRoute comparison in the process.
	 */
	public static int sortMode = 0;
	
	public int compareTo(Object other) {
	    RemoteRoute otherRoute = (RemoteRoute)other;
		if (sortMode == 0)
			return routeName.compareTo(otherRoute.routeName);
		else
			return Long.valueOf(otherRoute.createdAt.getTime()).compareTo(createdAt.getTime());
	}
	
	public String toString() {
		// Format read by the String constructor, which takes the name from between the first "*"
		// and the last two, so routeName may contain "*".
		return routeId + "*" + routeName + "*" + distanceKm + "*" + createdAt.getTime();
	}
	
	/**
	 * Example: "7*Loop*A*3.5*1000" yields id 7, name "Loop*A", distance 3.5 and time 1000, because
	 * the name stops at the second-to-last '*'.
	 */
	public RemoteRoute(String encodedData) {
		String[] parts = encodedData.split("\\*");
		routeId = Integer.parseInt(parts[0]);
		routeName = encodedData.substring(parts[0].length() + 1, encodedData.lastIndexOf('*', encodedData.lastIndexOf('*') - 1));
		distanceKm = Double.parseDouble(parts[parts.length - 2]);
		createdAt = new Date(Long.parseLong(parts[parts.length - 1]));
	}
}
