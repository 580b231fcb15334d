/* Stand-in for the Google Maps SDK (a renderer, not served here): only the members this app calls, under the names it calls. */
package com.google.android.gms.maps;

/** Told when a marker's info window is clicked. */
public interface d_2 {
    void a(com.google.android.gms.maps.model.g marker);
}
