/* Stand-in for the Google Maps SDK (a renderer, not served here): only the members this app calls, under the names it calls. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Makes camera moves. */
public final class b_2 {
    private b_2() { }

    /** Fits the camera to the bounds, with the padding in pixels. */
    public static a_2 a(LatLngBounds bounds, int padding) {
        return new a_2(null, 0f, bounds, padding);
    }

    /** Centres the camera on the target at the zoom. */
    public static a_2 b(LatLng target, float zoom) {
        return new a_2(target, zoom, null, 0);
    }
}
