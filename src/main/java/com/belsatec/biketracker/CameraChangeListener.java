/*
 * Receives Google Maps camera-change callbacks for a map activity; the constructor keeps no
 * reference and the callback takes no action.
 */
package com.belsatec.biketracker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

class CameraChangeListener implements GoogleMap.OnCameraChangeListener {
	CameraChangeListener(MapActivity activity) {	}

	@Override
	public void onCameraChange(CameraPosition position) {
	}
}
