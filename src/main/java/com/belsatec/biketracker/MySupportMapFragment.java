package com.belsatec.biketracker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MySupportMapFragment extends com.google.android.gms.maps.n {
    public View mapView;
    public MapTouchLayout mapContainer;

    /**
     * Wraps the map view in a MapTouchLayout and returns the wrapper as the fragment's view.
     */
    @Override
    public View F(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = super.F(inflater, container, savedInstanceState);

        mapContainer = new MapTouchLayout(e());
        mapContainer.addView(mapView);
        return mapContainer;
    }

    /**
     * Returns the inner map view, not the MapTouchLayout that F returned.
     */
    @Override
    public View q() {
        return mapView;
    }
}
