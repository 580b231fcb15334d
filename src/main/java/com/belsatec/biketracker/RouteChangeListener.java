/*
 * Receives the computed route and summary paths, stores them on the tracker service and records
 * the route's final point. It then picks a location provider and fills in the gpx start and end
 * data. Finally it resets the main screen's busy state and controls and starts tracking.
 */
package com.belsatec.biketracker;

import android.location.Criteria;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

/**
 * Stores newly computed paths, records the start and end positions and starts tracking.
 */
class RouteChangeListener implements PathListener {

	RouteChangeListener(TrackerService trackerService) {
		service = trackerService;
	}
	
	final TrackerService service;

	@Override
	public void onPathComputed(PolylineOptions routePath, PolylineOptions summaryPath) {
		service.routePath = routePath;
		service.summaryPath = summaryPath;
				
		List<LatLng> newPoints = routePath.getPoints();
        int size = newPoints.size();
        // An empty route leaves lastLat and lastLon unchanged.
        if (size > 0)
        {
            service.lastLat = newPoints.get(size - 1).latitude;
            service.lastLon = newPoints.get(size - 1).longitude;
        }
		
		// Fine accuracy, high power, and required altitude, bearing and speed make getBestProvider
		// favour a precise provider; the true flag limits the choice to enabled providers.
		service.criteria.setAccuracy(Criteria.ACCURACY_FINE);
		
		service.criteria.setPowerRequirement(Criteria.POWER_HIGH);
		service.criteria.setAltitudeRequired(true);
		service.criteria.setBearingRequired(true);
		service.criteria.setSpeedRequired(true);
		service.criteria.setCostAllowed(true);

		String providerName = service.locationManager.getBestProvider(service.criteria, true);

		// With no provider enabled, or no fix known yet, the gap to fill in ends where the track
		// stopped.
		Location lastLoc = (providerName != null) ? service.locationManager.getLastKnownLocation(providerName) : null;

		// The gap starts at the route's last point, or at the earlier last position if the route
		// was empty, and at the service's start time.
		service.gpxData.startLat = service.lastLat;
		service.gpxData.startLng = service.lastLon;
		service.gpxData.startTime = service.startTime;
		service.gpxData.endLat = (lastLoc != null) ? lastLoc.getLatitude() : service.lastLat;
		service.gpxData.endLng = (lastLoc != null) ? lastLoc.getLongitude() : service.lastLon;
		// The end time is always lastFixTime, even when the end position comes from the last known
		// location.
		service.gpxData.endTime = service.lastFixTime;

		// The busy indicator and the controls are updated before tracking begins.
		MainActivity.getInstance().busyIndicator.reset(false);
		MainActivity.getInstance().updateControls(false, true);
		service.startTracking(true);
	}
}
