/* Stand-in for the Google Maps SDK (a renderer, not served here): only the members this app calls, under the names it calls. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** Told when the camera has moved. */
public interface c_2 {
    void g(CameraPosition position);
}
