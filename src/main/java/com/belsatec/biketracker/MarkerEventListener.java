package com.belsatec.biketracker;

import com.google.android.gms.maps.d_2;
import com.google.android.gms.maps.model.g;

class MarkerEventListener implements d_2 {
	/**
	 * Keeps no reference to the activity and ignores all callbacks.
	 */
	MarkerEventListener(MapActivity activity) { }

	@Override
	public void a(g marker) {
	}
}
