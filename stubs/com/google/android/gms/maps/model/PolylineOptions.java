/* Stand-in for the Google Maps SDK (a renderer, not served here): only the members this app calls, under the SDK's own names. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line: its points, colour and width. */
public final class PolylineOptions {
    public final List<LatLng> points = new ArrayList<>();
    public int color;
    public float width;

    /** Adds a point at the end. */
    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions color(int lineColor) {
        color = lineColor;
        return this;
    }

    /** The points themselves (not a copy). */
    public List<LatLng> getPoints() {
        return points;
    }

    public PolylineOptions width(float lineWidth) {
        width = lineWidth;
        return this;
    }
}
