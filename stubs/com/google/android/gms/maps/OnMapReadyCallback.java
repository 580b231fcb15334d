/* Stand-in for the Google Maps SDK (a renderer, not served here): only the members this app calls, under the SDK's own names. */
package com.google.android.gms.maps;

/** Handed the map once it is ready. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
