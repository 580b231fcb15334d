/* Stand-in for the Google Maps SDK (a renderer, not served here): only the members this app calls, under the SDK's own names. */
package com.google.android.gms.maps.model;

/** A marker on the map, as handed to the marker listeners. */
public final class Marker {
}
