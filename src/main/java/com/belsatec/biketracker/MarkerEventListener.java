/*
 * Receives info-window clicks on map markers for a map activity; the callback takes no action.
 */
package com.belsatec.biketracker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

class MarkerEventListener implements GoogleMap.OnInfoWindowClickListener {
	MarkerEventListener(MapActivity activity) { }

	@Override
	public void onInfoWindowClick(Marker marker) {
	}
}
