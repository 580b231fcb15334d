/* Stand-in for the Google Maps SDK (a renderer, not served here): only the members this app calls, under the names it calls. */
package com.google.android.gms.maps;

import android.location.Location;

/** Told when the my-location dot moves. */
public interface g {
    void a(Location location);
}
