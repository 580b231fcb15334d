/* Stand-in for the Google Maps SDK (a renderer, not served here): only the members this app calls, under the names it calls. */
package com.google.android.gms.maps;

/** Handed the map once it is ready. */
public interface j {
    void d(h map);
}
