package com.belsatec.biketracker;

import android.location.Location;

import com.google.android.gms.maps.g;

class MyLocationChangeListener implements g {
	/**
	 * Keeps no reference to the activity and ignores location updates.
	 */
	MyLocationChangeListener(MapActivity activity) { }

	@Override
	public void a(Location location)  {
	}
}
