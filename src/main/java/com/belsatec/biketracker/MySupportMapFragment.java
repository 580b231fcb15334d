/*
 * Wraps the map fragment's view in a MapTouchLayout: onCreateView returns the wrapper as the
 * fragment's view, while getView hands callers the inner map view.
 */
package com.belsatec.biketracker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.MapFragment;

public class MySupportMapFragment extends MapFragment {
    /**
     * Set in onCreateView and null before the view is created.
     */
    public View mapView;
    public MapTouchLayout mapContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = super.onCreateView(inflater, container, savedInstanceState);

        mapContainer = new MapTouchLayout(getActivity());
        mapContainer.addView(mapView);
        return mapContainer;
    }

    /**
     * Returns the inner map view, not the MapTouchLayout that onCreateView returned.
     */
    @Override
    public View getView() {
        return mapView;
    }
}
