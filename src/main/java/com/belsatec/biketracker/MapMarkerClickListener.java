package com.belsatec.biketracker;

import com.google.android.gms.maps.e;
import com.google.android.gms.maps.model.g;

class MapMarkerClickListener implements e {
	/**
	 * Keeps no reference to the activity.
	 */
	MapMarkerClickListener(MapActivity activity) { }
	@Override
	public boolean a(g marker) { 
		return false; }
}
