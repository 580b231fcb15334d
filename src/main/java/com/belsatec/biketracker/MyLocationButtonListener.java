package com.belsatec.biketracker;

import com.google.android.gms.maps.f;

class MyLocationButtonListener implements f {
	final MapActivity activity;

	MyLocationButtonListener(MapActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Turns off auto-follow on the activity and returns true.
	 */
	@Override
	public boolean f() {
		MapActivity.setAutoFollow(activity, false);
		return true;
	}

}
