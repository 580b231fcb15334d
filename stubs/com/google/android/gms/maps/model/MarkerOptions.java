/* Stand-in for the Google Maps SDK (a renderer, not served here): only the members this app calls, under the SDK's own names. */
package com.google.android.gms.maps.model;

/** What a marker looks like and where it stands. */
public final class MarkerOptions {
    public BitmapDescriptor icon;
    public LatLng position;
    public String title;

    public MarkerOptions icon(BitmapDescriptor image) {
        icon = image;
        return this;
    }

    public MarkerOptions position(LatLng point) {
        position = point;
        return this;
    }

    public MarkerOptions title(String text) {
        title = text;
        return this;
    }
}
