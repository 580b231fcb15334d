/* Stand-in for the Google Maps SDK (a renderer, not served here): only the members this app calls, under the names it calls. */
package com.google.android.gms.maps;

/** Told when the my-location button is clicked; true means the click is consumed. */
public interface f {
    boolean f();
}
