/*
 * Callback that receives a track's point line and its distance-marker points.
 */
package com.belsatec.biketracker;

import com.google.android.gms.maps.model.PolylineOptions;

public interface PathListener {
    void onPathComputed(PolylineOptions points, PolylineOptions markers);
}
