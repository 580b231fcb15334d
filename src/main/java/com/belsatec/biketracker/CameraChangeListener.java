package com.belsatec.biketracker;

import com.google.android.gms.maps.c_2;
import com.google.android.gms.maps.model.CameraPosition;

class CameraChangeListener implements c_2 {
	/**
	 * Keeps no reference to the activity and ignores camera changes.
	 */
	CameraChangeListener(MapActivity activity) {	}

	@Override
	public void g(CameraPosition position) {
	}
}
