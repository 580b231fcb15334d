/*
 * Marker click handler that returns false, so the map still carries out its default handling of
 * the click.
 */
package com.belsatec.biketracker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

class MapMarkerClickListener implements GoogleMap.OnMarkerClickListener {
	MapMarkerClickListener(MapActivity activity) { }
	@Override
	public boolean onMarkerClick(Marker marker) { 
		return false; }
}
