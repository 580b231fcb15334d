/*
 * Handles the map's my-location button by turning auto-follow off on the activity. Returning true
 * suppresses the map's default camera move to the user's location.
 */
package com.belsatec.biketracker;

import com.google.android.gms.maps.GoogleMap;

class MyLocationButtonListener implements GoogleMap.OnMyLocationButtonClickListener {
	final MapActivity activity;

	MyLocationButtonListener(MapActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onMyLocationButtonClick() {
		MapActivity.setAutoFollow(activity, false);
		return true;
	}

}
