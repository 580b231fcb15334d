/* Stand-in for the Google Maps SDK (a renderer, not served here): only the members this app calls, under the names it calls. */
package com.google.android.gms.maps.model;

/** What a marker looks like and where it stands. */
public final class h {
    public a_2 icon;
    public LatLng position;
    public String title;

    public void a(a_2 image) {
        icon = image;
    }

    public void b(LatLng point) {
        position = point;
    }

    public void c(String text) {
        title = text;
    }
}
