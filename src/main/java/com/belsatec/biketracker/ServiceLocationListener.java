/*
 * Passes each location update from the platform's LocationListener callbacks to
 * TrackerService.onLocation. Status and provider events are ignored.
 */
package com.belsatec.biketracker;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Hands each GPS fix to the tracking service.
 */
class ServiceLocationListener implements LocationListener {
    final TrackerService service;

    ServiceLocationListener(TrackerService service) {
        this.service = service;
    }

    @Override
    public void onLocationChanged(Location location) {
        service.onLocation(location);
    }

    /**
     * Status and provider changes are empty here, so none of them reach the service.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }
}
