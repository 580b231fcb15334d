/*
 * Receives location updates from the map's my-location layer; the callback takes no action on
 * them.
 */
package com.belsatec.biketracker;

import android.location.Location;

import com.google.android.gms.maps.GoogleMap;

class MyLocationChangeListener implements GoogleMap.OnMyLocationChangeListener {
	MyLocationChangeListener(MapActivity activity) { }

	@Override
	public void onMyLocationChange(Location location)  {
	}
}
