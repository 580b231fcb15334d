/* Stand-in for the Google Maps SDK (a renderer, not served here): only the members this app calls, under the SDK's own names. */
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/** The map. Draws nothing: it keeps what it is given so that it can be read back. */
public class GoogleMap {
    public final List<PolylineOptions> polylines = new ArrayList<>();
    public final List<MarkerOptions> markers = new ArrayList<>();
    /** The last camera move, null before the first one. */
    public CameraUpdate camera;
    public int mapType = 1;
    public boolean myLocationEnabled;
    /** What getMyLocation() returns; null until set. */
    public Location myLocation;
    public OnCameraChangeListener cameraChangeListener;
    public OnInfoWindowClickListener infoWindowClickListener;
    public OnMarkerClickListener markerClickListener;
    public OnMyLocationButtonClickListener myLocationButtonClickListener;
    public OnMyLocationChangeListener myLocationChangeListener;
    public final UiSettings uiSettings = new UiSettings();

    public void addMarker(MarkerOptions marker) {
        markers.add(marker);
    }

    public void addPolyline(PolylineOptions line) {
        polylines.add(line);
    }

    public void animateCamera(CameraUpdate update) {
        camera = update;
    }

    /** Removes every line and marker. */
    public void clear() {
        polylines.clear();
        markers.clear();
    }

    /** The user's location, or null when it is not known. */
    public Location getMyLocation() {
        return myLocation;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** 1 normal, 2 satellite, 3 terrain, 4 hybrid. */
    public void setMapType(int type) {
        mapType = type;
    }

    /** Shows or hides the my-location dot and button. */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    /** Told when the camera has moved. */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    /** Told when a marker's info window is clicked. */
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /** Told when a marker is clicked; true means the click is consumed. */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** Told when the my-location button is clicked; true means the click is consumed. */
    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    /** Told when the my-location dot moves. */
    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }
}
