/* Stand-in for the Google Maps SDK (a renderer, not served here): only the members this app calls, under the SDK's own names. */
package com.google.android.gms.maps.model;

/** Where the camera stands, as handed to the camera listener. */
public final class CameraPosition {
}
