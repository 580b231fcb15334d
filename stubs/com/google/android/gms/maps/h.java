/* Stand-in for the Google Maps SDK (a renderer, not served here): only the members this app calls, under the names it calls. */
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.k;

import java.util.ArrayList;
import java.util.List;

/** The map. Draws nothing: it keeps what it is given so that it can be read back. */
public class h {
    public final List<k> polylines = new ArrayList<>();
    public final List<com.google.android.gms.maps.model.h> markers = new ArrayList<>();
    /** The last camera move, null before the first one. */
    public a_2 camera;
    public int mapType = 1;
    public boolean myLocationEnabled;
    /** What e() returns; null until set. */
    public Location myLocation;
    public c_2 cameraChangeListener;
    public d_2 infoWindowClickListener;
    public e markerClickListener;
    public f myLocationButtonClickListener;
    public g myLocationChangeListener;
    public final Ui uiSettings = new Ui();

    /** Adds a marker. */
    public void a(com.google.android.gms.maps.model.h marker) {
        markers.add(marker);
    }

    /** Adds a line. */
    public void b(k line) {
        polylines.add(line);
    }

    /** Moves the camera. */
    public void c(a_2 update) {
        camera = update;
    }

    /** Removes every line and marker. */
    public void d() {
        polylines.clear();
        markers.clear();
    }

    /** The user's location, or null when it is not known. */
    public Location e() {
        return myLocation;
    }

    public Ui f() {
        return uiSettings;
    }

    /** Sets the map type: 1 normal, 2 satellite, 3 terrain, 4 hybrid. */
    public void g(int type) {
        mapType = type;
    }

    /** Shows or hides the my-location dot and button. */
    public void h(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void i(c_2 listener) {
        cameraChangeListener = listener;
    }

    public void j(d_2 listener) {
        infoWindowClickListener = listener;
    }

    public void k(e listener) {
        markerClickListener = listener;
    }

    public void l(f listener) {
        myLocationButtonClickListener = listener;
    }

    public void m(g listener) {
        myLocationChangeListener = listener;
    }

    /** The map's controls. */
    public static class Ui {
        public boolean zoomControlsEnabled;

        /** Shows or hides the zoom buttons. */
        public void a(boolean enabled) {
            zoomControlsEnabled = enabled;
        }
    }
}
