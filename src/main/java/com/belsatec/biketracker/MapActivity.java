/*
 * Shows the planned route and the rider's route on a Google map, with optional numbered distance
 * markers. onCreate restores gpxFinished, reads the tracking intent and loads the colour and
 * map-type preferences. onResume asks the fragment for the map. onMapReady configures the map and
 * attaches listeners, and while no route is computed it starts MainActivity's PathStatsTask with
 * this activity as listener. The task reports back through onPathComputed, which draws the lines
 * and fits the camera. Menu actions redraw the map after each clear, and the static instance lives
 * from onCreate until onDestroy.
 */
package com.belsatec.biketracker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;
import app.base.core.util.Util;

public class MapActivity extends Activity implements MarkerInterface, PathListener, LocationListener, OnMapReadyCallback {
    /**
     * Null until onMapReady runs and again after onDestroy; setMapType and the km-post menu action
     * return early while it is null.
     */
    GoogleMap map;
    private LocationManager locationManager = null;
    /**
     * True once a route has been computed or when the activity was opened for tracking. It is
     * saved in onSaveInstanceState, so a recreated activity does not start the computation in
     * onMapReady again.
     */
    boolean gpxFinished = false;
    /**
     * Set only from the Tracking intent extra; onPathComputed copies it into routeFetched.
     */
    boolean trackingStarted = false;
    /**
     * The main route line; every redraw after map.clear adds it again after the planned route.
     */
    private PolylineOptions routeLine = null;
    /**
     * Second line from the computation; its points are the positions of the distance markers in
     * drawKmPosts.
     */
    private PolylineOptions altRouteLine = null;
    /**
     * Bounds of the computed route or of the announcer's route. It is null until onPathComputed
     * sets it, and the full-track menu action does nothing while it is null.
     */
    private LatLngBounds fullBounds = null;
    /**
     * Toggled by the km-posts menu item; it also chooses between the Show and Hide menu titles.
     */
    private boolean showKmPosts = false;
    private ProgressOverlay kmPostHelper = null;
    /**
     * When false, drawKmPosts starts a computation instead of drawing markers; onPathComputed sets
     * it true when markers are on.
     */
    private boolean routeFetched = false;
    /**
     * Map type code applied in onMapReady, parsed in onCreate from the listDefaultMap string
     * preference.
     */
    int defaultMapType = 1;
    /**
     * Colour given to the route line: normalColor for normal and terrain maps and satelliteColor
     * otherwise, chosen again whenever the map type changes.
     */
    private int currentColor = Color.YELLOW;
    private int normalColor = Color.RED;
    private int satelliteColor = Color.YELLOW;
    private int routeColor = Color.GREEN;

    private RideSimulator simulation = null;

    /**
     * Used only by MapRefreshTimer and MyLocationButtonListener; nothing else sets or shows them.
     */
    final StatusIndicator statusView = new StatusIndicator();
    int accuracyLevel = 0;
    boolean resumeDisplay = false;
    boolean refreshing = false;

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null while no map screen
     * exists.
     */
    private static MapActivity instance = null;

    public static MapActivity getInstance() { return instance; }

    /**
     * Receives both lines from a PathStatsTask, stores them, and adds the planned route and the
     * coloured route. It then moves the camera to the route's bounds when the route has points,
     * else to the announcer's bounds when the tracker has a route, else to the map's own location
     * at zoom 16. With distance markers on it draws them, which is how a computation started by
     * drawKmPosts ends.
     */
    @Override
    public void onPathComputed(PolylineOptions route, PolylineOptions altRoute) {
        LatLngBounds.Builder builder = null;
        kmPostHelper.reset(false);
        gpxFinished = true;
        routeLine = route;
        altRouteLine = altRoute;
        // A route computed while tracking counts as fetched for drawKmPosts; otherwise the markers
        // need another computation.
        routeFetched = trackingStarted;
        route.color(currentColor);
        List<LatLng> points;
        // The planned route, when the tracker has one, is added before the computed route line.
        drawRoute();
        map.addPolyline(route);
        builder = new LatLngBounds.Builder();
        points = route.getPoints();
        // Builds bounds from every point; a route with no points falls through to the other camera
        // targets.
        if (points.size() > 0) {
            for (int i = 0; i < points.size(); ++i) {
                LatLng pt = points.get(i);
                builder.include(pt);
            }
            fullBounds = builder.build();
            try {
                // 60 is the padding in pixels around the bounds. newLatLngBounds with padding
                // throws if the map view has not been laid out yet, so a failure here is only
                // logged.
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(fullBounds, 60));
            }
            catch (Exception ex) {
                Util.log("Error = %0", ex.getMessage());
            }
        }
        else if (TrackerService.getInstance().hasRoute()) {
            // The computed route is empty but the tracker has a route, so the announcer's bounds
            // are framed instead.
            fullBounds = TrackerService.getInstance().announcer.getBounds();
            try {
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(fullBounds, 60));
            }
            catch (Exception ex) {
                Util.log("Error = %0", ex.getMessage());
            }
        }
        else {
            // With no route at all, the camera centres on the location layer's fix if there is
            // one; with no fix it stays where it is.
            Location lastLoc = map.getMyLocation();
            if (lastLoc != null) {
                LatLng coord = new LatLng(lastLoc.getLatitude(), lastLoc.getLongitude());
                try {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(coord, 16.0f));
                }
                catch (Exception ex) {
                    Util.log("Error = %0", ex.getMessage());
                }
            }
        }

        // Marks the route as fetched first, so drawKmPosts draws markers from altRouteLine instead
        // of starting another computation.
        if (showKmPosts) {
            routeFetched = true;
            drawKmPosts();
        }
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    /**
     * Centres the camera on the map's location fix, or, when there is none, on the GPS provider's
     * last known fix. The zoom is 9 when widerAngle is set and 15 otherwise. With no permission,
     * no location manager or no fix, the camera does not move.
     */
    static void centerOnLocation(MapActivity activity, boolean widerAngle) {
        Location lastLoc = null;
        Location position = activity.map.getMyLocation();
        if (position == null) {
            // getLastKnownLocation throws SecurityException without a location permission, so this
            // check must come first. onStart sets locationManager only with fine location.
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            if (activity.locationManager == null) return;
            lastLoc = activity.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        else {
            lastLoc = activity.map.getMyLocation();
        }
        if (lastLoc == null) return;
        LatLng coord = new LatLng(lastLoc.getLatitude(), lastLoc.getLongitude());
        int zoom = 9;
        if (!widerAngle) { zoom = 15; }
        activity.map.animateCamera(CameraUpdateFactory.newLatLngZoom(coord, zoom));
    }

    /**
     * Centres the camera on the point at zoom 15.
     */
    void moveTo(double lat, double lon) {
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 15.0f));
    }

    /**
     * The camera does not follow the location, so there is nothing to turn on or off.
     */
    static void setAutoFollow(MapActivity activity, boolean follow) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
    @Override
    public void onProviderEnabled(String provider) {}
    @Override
    public void onProviderDisabled(String provider) {}
    /**
     * Called once the fragment's map exists. Applies the map type, starts the route computation
     * unless gpxFinished, starts the refresh timer and attaches the marker, info window, camera
     * and my-location listeners. The location layer is enabled only when a location permission is
     * held, since setMyLocationEnabled throws SecurityException without one.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setMapType(defaultMapType);
        if (!gpxFinished) {
            PathStatsTask computerRoute = MainActivity.getInstance().routeData;
            computerRoute.setListener(this);
            computerRoute.execute();
            kmPostHelper.reset(true);
        }
        MapRefreshTimer refresher = new MapRefreshTimer(this, 500L, 500L);
        refresher.start();
        map.getUiSettings().setZoomControlsEnabled(true);
        MapMarkerClickListener markerListener = new MapMarkerClickListener(this);
        MarkerEventListener eventListener = new MarkerEventListener(this);
        CameraChangeListener changeListener = new CameraChangeListener(this);
        MyLocationButtonListener locationButtonListener = new MyLocationButtonListener(this);
        MyLocationChangeListener locationChangeListener = new MyLocationChangeListener(this);
        map.setOnMarkerClickListener(markerListener);
        map.setOnInfoWindowClickListener(eventListener);
        map.setOnCameraChangeListener(changeListener);
        map.setOnMyLocationButtonClickListener(locationButtonListener);
        map.setOnMyLocationChangeListener(locationChangeListener);
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        map.setMyLocationEnabled(true);
    }

    /**
     * Builds kmPostHelper before anything can call back into it, then decides whether the route
     * still needs computing and loads the colours.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Util.log("OnCreate");
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPrefs;

        kmPostHelper = new ProgressOverlay(MapActivity.this);
        setContentView(R.layout.activity_map);

        //  Did we resume in the middle of a track?
        if (savedInstanceState != null) {
            gpxFinished = savedInstanceState.getBoolean("gpxFinished");
        }

                // When opened for tracking, the tracker's route line is used as it is and no
                // computation starts, overriding the restored flag.
                if (getIntent().hasExtra("Tracking")) {
                    gpxFinished = true;
                    trackingStarted = true;
                    routeLine = TrackerService.getInstance().routePath;
                }

        instance = this;

        //  Load colors from the shared settings.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        normalColor = sharedPrefs.getInt("colorMapNormal", Color.RED);
        satelliteColor = sharedPrefs.getInt("colorMapSatellite", Color.YELLOW);
        routeColor = sharedPrefs.getInt("colorMapRoute", Color.GREEN);
        // The preference is stored as a string; a non-numeric value throws NumberFormatException
        // here.
        defaultMapType = Integer.parseInt(sharedPrefs.getString("listDefaultMap", "1"));
        currentColor = satelliteColor;
        // Normal (1) and terrain (3) start with the normal color; other types use the satellite color.
        if ((defaultMapType == 1) || (defaultMapType == 3)) { currentColor = normalColor; }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map, menu);
        return true;
    }

    /**
     * Stops location updates and any simulation, clears the map and its camera and my-location
     * listeners, then drops the map and the static instance so getInstance returns null.
     */
    @Override
    protected void onDestroy() {
        Util.log("OnDestroy");
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        if (simulation != null) {
            simulation.stop();
        }
        if (map != null) {
            map.clear();
            map.setOnCameraChangeListener(null);
            map.setOnMyLocationButtonClickListener(null);
            map.setOnMyLocationChangeListener(null);
        }
        map = null;
        instance = null;
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection; map types: 1 normal, 2 satellite, 3 terrain, 4 hybrid
        switch (item.getItemId()) {
            case R.id.action_regular:
                setMapType(1);
                break;
            case R.id.action_satellite:
                setMapType(2);
                break;
            case R.id.action_hybrid:
                setMapType(4);
                break;
            case R.id.action_terrain:
                setMapType(3);
                break;
            // Frames the whole route with 60 px padding; nothing happens until onPathComputed has
            // set fullBounds.
            case R.id.action_full_track:
                if (fullBounds != null) {
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(fullBounds, 60));
                }
                break;
            case R.id.action_km_posts:
                // The route lines are drawn again before the toggle. When the toggle turns off,
                // drawKmPosts adds nothing. Before the map is ready nothing changes.
                if (map == null) break;
                map.clear();
                drawRoute();
                if (routeLine != null) { map.addPolyline(routeLine); }
                showKmPosts = !showKmPosts;
                drawKmPosts();
                break;
            case R.id.action_lost:
                TrackerService.getInstance().announcer.setLost();
                break;
            // The simulator is kept so that onDestroy can stop it; onPrepareOptionsMenu hides this
            // item in every state.
            case R.id.action_simulation:
                simulation = new RideSimulator(TrackerService.getInstance().announcer, "Test");
                break;
        }
        // Each handled item still falls through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns off the location layer while paused, but only when a location permission is held,
     * because the call requires one.
     */
    @Override
    protected void onPause() {
        Util.log("onPause");
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            super.onPause();
            return;
        }
        if (map != null) { map.setMyLocationEnabled(false); }
        super.onPause();
    }

    /**
     * Sets the km-post item's title from showKmPosts and the tracker's unit system. For example,
     * markers shown in metric gives "Hide Kilometers", and markers hidden in imperial gives "Show
     * Miles".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_km_posts);
        if (item != null) {
            if (showKmPosts) {
                if (TrackerService.getInstance().trackSummary.isMetric())
                    item.setTitle("Hide Kilometers");
                else
                    item.setTitle("Hide Miles");
            }
            else {
                if (TrackerService.getInstance().trackSummary.isMetric())
                    item.setTitle("Show Kilometers");
                else
                    item.setTitle("Show Miles");
            }
        }
        item = menu.findItem(R.id.action_simulation);
        if (item != null) {
            item.setVisible(false);
        }
        item = menu.findItem(R.id.action_lost);
        if (item != null) {
            // Shown only while tracking and when the announcer has a route.
            item.setVisible(TrackerService.getInstance().announcer.hasRoute() && TrackerService.getInstance().isTracking());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Requests the map only while none is held, so onMapReady runs on the first resume and not on
     * later ones.
     */
    @Override
    protected void onResume() {
        Util.log("onResume");
        super.onResume();
        if (map == null) {
            MapFragment mapFrag = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
            mapFrag.getMapAsync(this);
        }
    }

    /**
     * Only gpxFinished is saved; onCreate reads it back from the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("gpxFinished", gpxFinished);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Registers for GPS updates only when fine location is granted; without it, locationManager is
     * not set here, which centerOnLocation checks.
     */
    @Override
    protected void onStart() {
        Util.log("OnStart");
        super.onStart();
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Zero minimum time and zero minimum distance ask for every GPS fix, delivered to
        // onLocationChanged.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, this);
    }

    /**
     * Stops the updates requested in onStart; onDestroy removes them again when the manager
     * exists.
     */
    @Override
    protected void onStop() {
        Util.log("OnStop");

        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onStop();
    }

    /**
     * Clears the map, then redraws the planned route, the given route in the current colour and
     * the distance markers. Any failure is written to the tracker's log instead of being thrown.
     * The given route is not stored in routeLine, so a later map-type change or km toggle redraws
     * routeLine instead.
     */
    public void addRouteOverlay(PolylineOptions route) {
        try {
            route.color(currentColor);
            map.clear();
            drawRoute();
            map.addPolyline(route);
            drawKmPosts();
        }
        catch (Exception ex) {
            // A failure to reach or write the log is swallowed as well.
            FileLogger l = null;
            try {
                l = TrackerService.getInstance().log;
                l.write(Util.format("Add to Map Error from %0 (%1)", ex.getClass().getSimpleName(), ex.getMessage()));
            }
            catch (Exception logEx) {
                // Logging failures are ignored
            }
        }
    }

    /**
     * Without a fetched route, this starts a computation whose completion reaches onPathComputed,
     * and that calls back here to draw. Otherwise it adds one numbered marker per point of
     * altRouteLine, titled "i+1 km" or "i+1 mi" in the tracker's unit system.
     */
    private void drawKmPosts() {
        if (showKmPosts) {
            if (!routeFetched) {
                PathStatsTask calculateKmPosts = new PathStatsTask(MainActivity.getInstance().routeData.trackName, true);
                calculateKmPosts.setListener(this);
                calculateKmPosts.execute();
                kmPostHelper.reset(true);
            }
            else {
                BitmapDescriptor markerImage;
                LatLng coord = null;
                // One marker bitmap is decoded per call, and each label is drawn onto
                // iconWithText, a bitmap of the same size that is reused for every marker.
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.marker);
                Paint textPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
                textPainter.setColor(Color.BLACK);
                textPainter.setTextSize(45.0f);
                Rect textBounds = new Rect();
                Bitmap iconWithText = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(iconWithText);
                MarkerOptions marker;
                List<LatLng> points = altRouteLine.getPoints();
                for (int i = 0; i < points.size(); ++i) {
                    String number = Util.format("%0", i + 1);
                    canvas.drawBitmap(icon, 0.0f, 0.0f, null);
                    textPainter.getTextBounds(number, 0, number.length(), textBounds);
                    // Centres the text. With a 90x120 icon and 50x32 text bounds, x = (90 - 50) /
                    // 2 = 20 and y = (120 + 32) / 2 = 76, and the baseline is then raised by 120 /
                    // 6 = 20 to 56.
                    int x = (iconWithText.getWidth() - textBounds.width()) / 2;
                    int y = (iconWithText.getHeight() + textBounds.height()) / 2;
                    canvas.drawText(number, x, y - icon.getHeight() / 6, textPainter);

                    markerImage = BitmapDescriptorFactory.fromBitmap(iconWithText);
                    marker = new MarkerOptions();
                    marker.icon(markerImage);
                    coord = points.get(i);
                    marker.position(coord);
                    marker.title(Util.format(TrackerService.getInstance().trackSummary.isMetric() ? "%0 km" : "%0 mi", i + 1));
                    map.addMarker(marker);
                }
            }
        }
    }

    /**
     * Adds the tracker's planned route, filled in by the announcer, as a 20 px line in routeColor.
     * With no route nothing is drawn. Callers add routeLine after it.
     */
    private void drawRoute() {
        TrackerService track = TrackerService.getInstance();
        if (track.hasRoute()) {
            PolylineOptions tickLine = new PolylineOptions();
            track.announcer.drawRoute(tickLine);
            tickLine.color(routeColor);
            tickLine.width(20.0f);
            map.addPolyline(tickLine);
        }
    }

    /**
     * Applies a map type code, recolours routeLine for that type and redraws both lines. For
     * example, type 4 (hybrid) uses satelliteColor. Distance markers are not redrawn after the
     * clear.
     */
    private void setMapType(int type) {
        // Before the map is ready nothing changes.
        if (map == null) return;
        map.setMapType(type);
        currentColor = satelliteColor;
        // Normal (1) and terrain (3) maps use the normal route color
        if (type == 1 || type == 3) { currentColor = normalColor; }
        map.clear();
        // No line yet before the route is computed, or after a restart that skipped computing it.
        if (routeLine != null) { routeLine.color(currentColor); }
        drawRoute();
        if (routeLine != null) { map.addPolyline(routeLine); }
    }
}
