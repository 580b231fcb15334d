/* Stand-in for the Google Maps SDK (a renderer, not served here): only the members this app calls, under the names it calls. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line: its points, colour and width. */
public final class k {
    public final List<LatLng> points = new ArrayList<>();
    public int color;
    public float width;

    /** Adds a point at the end. */
    public void a(LatLng point) {
        points.add(point);
    }

    public void b(int lineColor) {
        color = lineColor;
    }

    /** The points themselves (not a copy). */
    public List<LatLng> c() {
        return points;
    }

    public void d(float lineWidth) {
        width = lineWidth;
    }
}
