/*
 * Checks the map screen reached from the main screen. Helpers record a ride or store one by
 * feeding fixes through App.fix, load a route from a cached .rwg file, and open MapActivity from
 * the intent the Map button starts; tests then read polylines, markers, camera and map type from
 * the activity's GoogleMap field. The field screen holds the one open map controller, which
 * tearDown destroys before App.close. Timing matters: the camera moves to the rider only after the
 * main looper is advanced 500 ms, and menu items are re-read after touches.
 */
package com.belsatec.biketracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.PolylineOptions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The map screen opened with the main screen's Map button: the live or the stored track, the
 * route, the camera, the menu and the colours and map type from Settings, read back from the
 * Maps stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * Distinct ARGB values for the three colorMap preferences, so an assertion can tell which
     * preference coloured a line.
     */
    static final int NORMAL = 0xff102030, SATELLITE = 0xff405060, ROUTE = 0xff708090;
    /**
     * Controller of the map opened last; openMap replaces it, and tearDown and recreate act on it.
     */
    ActivityController<MapActivity> screen;

    @After
    public void tearDown() {
        // Null when a test never opened a map.
        if (screen != null) screen.pause().stop().destroy();
        App.close();
    }

    /** Starts recording and feeds fixes northward along 4 E, 0.005 degrees (556 m) apart. */
    static MainActivity record(MainActivity main, int fixes) {
        main.findViewById(R.id.buttonStart).performClick();
        App.deliver();
        // Latitude rises 0.005 per fix: with three fixes the points are 52.000, 52.005 and 52.010.
        for (int i = 0; i < fixes; i++) App.fix(52.0 + i * 0.005, 4.0, 5, 1000);
        return main;
    }

    /** Records a ride of that many fixes and stops; the first fix only starts the summary. */
    static MainActivity storedTrack(int fixes) {
        // With four fixes, from 52.000 to 52.015, the stored line keeps three points, 52.005 to
        // 52.015, as storedTrackIsDrawnAndFitted checks.
        MainActivity main = record(App.launch(), fixes);
        // A second click on the Start button ends the recording.
        main.findViewById(R.id.buttonStart).performClick();
        App.deliver();
        return main;
    }

    /** Picks from the Cached list a RideWithGPS route of five points along 4 E, where the rides go. */
    static void loadRoute(MainActivity main) throws Exception {
        StringBuilder points = new StringBuilder();
        // Points from 52.000 to 52.020 in steps of 0.005, with commas only between entries.
        for (int i = 0; i < 5; i++) points.append(i > 0 ? "," : "").append("{\"x\":4.0,\"y\":" + (52.0 + i * 0.005) + ",\"e\":0}");
        // The file holds a leading line and then the route JSON on a single line.
        Files.write(Paths.get(main.rwgFolder + "Loop.rwg"), ("2000\n{\"route\":{\"updated_at\":\"2024-05-01T08:00:00\",\"name\":\"Loop\","
                + "\"metrics\":{\"distance\":2000},\"track_points\":[" + points + "],\"course_points\":[]}}\n").getBytes());
        main.findViewById(R.id.buttonCached).performClick();
        // The Cached button starts a picker; App.receiveRoute returns its result to main as if
        // Loop with extension rwg had been chosen.
        App.receiveRoute(main, shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("name", "Loop").putExtra("extension", "rwg"));
    }

    /** Clicks the Map button and builds the screen it starts. */
    MapActivity openMap(MainActivity main) {
        main.findViewById(R.id.buttonMap).performClick();
        // Built from the very intent the Map button started, so its extras reach MapActivity.
        screen = Robolectric.buildActivity(MapActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        return screen.get();
    }

    /** Opens the map on the stored track and waits for its line. */
    MapActivity openStored(MainActivity main) throws Exception {
        MapActivity map = openMap(main);
        // The stored track's line is not there right after setup, so this waits until a polyline
        // exists.
        App.waitFor(() -> map.map.polylines.size() > 0);
        return map;
    }

    /** The options menu as the window holds it. */
    static Menu menu(MapActivity map) {
        // The window keeps its options menu in a panel state reachable only by reflection; false
        // asks for it without creating one.
        Object panel = ReflectionHelpers.callInstanceMethod(map.getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
        return ReflectionHelpers.getField(panel, "menu");
    }

    /** Touches the map for that long. */
    static void touch(MapActivity map, long heldMillis) {
        View layout = map.findViewById(R.id.map);
        long t = SystemClock.uptimeMillis();
        // Down and up share the down time t; the up's event time is read after the looper has
        // idled heldMillis, so the press lasts that long.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(heldMillis));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        App.idle();
    }

    static void setColours() {
        // commit writes synchronously, so the colours are stored before any screen reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("colorMapNormal", NORMAL)
                .putInt("colorMapSatellite", SATELLITE).putInt("colorMapRoute", ROUTE).commit();
    }

    @Test
    public void recordingShowsTheLiveTrackOverTheRoute() throws Exception {
        setColours();
        MainActivity main = App.launch();
        loadRoute(main);
        record(main, 3);
        MapActivity map = openMap(main);
        GoogleMap m = map.map;
        // Right after opening during a recording there are no lines; the next fix draws them.
        assertTrue(m.polylines.isEmpty());
        // A fourth fix at 52.015; the camera stays null because it moves only once the looper
        // advances.
        App.fix(52.015, 4.0, 5, 0);
        assertNull(m.camera);
        // Route first, live track second.
        assertEquals(2, m.polylines.size());
        PolylineOptions route = m.polylines.get(0), live = m.polylines.get(1);
        assertEquals(5, route.points.size());
        assertEquals(ROUTE, route.color);
        assertEquals(20f, route.width, 0f);
        // Three points for four fixes, because the first fix is not part of the line: 52.005,
        // 52.010 and 52.015.
        assertEquals(3, live.points.size());
        assertEquals(52.015, live.points.get(2).latitude, 1e-9);
        // The camera goes to the rider at a wide zoom half a second after the map is ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(52.015, m.camera.target.latitude, 1e-9);
        assertEquals(9f, m.camera.zoom, 0f);

        // Kilometre posts shown while recording stay over the next fix.
        App.fix(52.02, 4.0, 5, 1000);
        App.fix(52.025, 4.0, 5, 1000);
        shadowOf(map).clickMenuItem(R.id.action_km_posts);
        App.waitFor(() -> m.markers.size() > 0);
        App.fix(52.03, 4.0, 5, 1000);
        // One marker after a further fix: the new fix neither clears the posts nor adds another.
        assertEquals(1, m.markers.size());
    }

    @Test
    public void lostIsOfferedWhileRecordingWithARoute() throws Exception {
        MainActivity main = record(App.launch(), 3);
        MapActivity map = openMap(main);
        // No route is loaded yet, so Lost is hidden.
        assertFalse(menu(map).findItem(R.id.action_lost).isVisible());
        loadRoute(main);
        // Loading a route does not refresh the menu itself; a touch held 200 ms, longer than 50
        // ms, does.
        touch(map, 200);
        assertTrue(menu(map).findItem(R.id.action_lost).isVisible());
    }

    @Test
    public void storedTrackIsDrawnAndFitted() throws Exception {
        MainActivity main = storedTrack(4);
        MapActivity map = openStored(main);
        GoogleMap m = map.map;
        assertEquals(1, m.polylines.size());
        // storedTrack(4) leaves three points, so the fitted bounds run from 52.005 to 52.015 with
        // 60 px padding.
        assertEquals(3, m.polylines.get(0).points.size());
        assertEquals(52.005, m.camera.bounds.southwest.latitude, 1e-9);
        assertEquals(52.015, m.camera.bounds.northeast.latitude, 1e-9);
        assertEquals(60, m.camera.padding);
        assertFalse(menu(map).findItem(R.id.action_lost).isVisible());

        // After 500 ms the camera stops fitting bounds and centres on the last point instead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(m.camera.bounds);
        assertEquals(52.015, m.camera.target.latitude, 1e-9);
        // Full track fits the bounds again.
        shadowOf(map).clickMenuItem(R.id.action_full_track);
        assertEquals(52.015, m.camera.bounds.northeast.latitude, 1e-9);

        // With coarse location only, the camera stays on the track.
        screen.pause().stop().destroy();
        // Fine location is denied only after the first screen is gone, so it affects only the
        // screen opened next.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GoogleMap coarse = openStored(main).map;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(52.015, coarse.camera.bounds.northeast.latitude, 1e-9);
    }

    @Test
    public void routeAloneIsFittedWhenThereIsNoTrack() throws Exception {
        MainActivity main = App.launch();
        loadRoute(main);
        GoogleMap m = openStored(main).map;
        assertEquals(2, m.polylines.size());
        // With no recorded track the second line still exists but is empty, and the bounds span
        // the route alone, 52.0 to 52.02.
        assertTrue(m.polylines.get(1).points.isEmpty());
        assertEquals(52.0, m.camera.bounds.southwest.latitude, 1e-9);
        assertEquals(52.02, m.camera.bounds.northeast.latitude, 1e-9);
    }

    @Test
    public void mapTypeMenuSetsTheTypeAndTheTrackColour() throws Exception {
        setColours();
        GoogleMap m = openStored(storedTrack(3)).map;
        // The map starts as type 1, normal; the loop checks satellite, type 2, with its own
        // colour, and terrain, type 3, with the normal colour.
        assertEquals(1, m.mapType);
        assertEquals(NORMAL, m.polylines.get(0).color);
        int[][] items = {{R.id.action_satellite, 2, SATELLITE}, {R.id.action_terrain, 3, NORMAL}};
        for (int[] item : items) {
            shadowOf(screen.get()).clickMenuItem(item[0]);
            assertEquals(item[1], m.mapType);
            // Still one polyline: changing the type recolours the track without adding a line.
            assertEquals(1, m.polylines.size());
            assertEquals(item[2], m.polylines.get(0).color);
        }
        // Rebuilt after the phone turns, the screen skips computing the track again.
        screen.recreate();
        shadowOf(screen.get()).clickMenuItem(R.id.action_hybrid);
        // The rebuilt screen has its own map object, so it is read again from screen.get().
        assertEquals(4, screen.get().map.mapType);
    }

    @Test
    public void kilometrePostsShowAndHide() throws Exception {
        // Seven fixes give a stored line long enough for two kilometre posts.
        MapActivity map = openStored(storedTrack(7));
        GoogleMap m = map.map;
        shadowOf(map).clickMenuItem(R.id.action_km_posts);
        App.waitFor(() -> m.markers.size() > 0);
        assertEquals(2, m.markers.size());
        assertEquals("1 km", m.markers.get(0).title);
        assertEquals(52.02, m.markers.get(0).position.latitude, 1e-9);
        assertEquals("2 km", m.markers.get(1).title);
        // Only a touch held over 50 ms refreshes the menu.
        touch(map, 30);
        assertEquals("Show Kilometers", menu(map).findItem(R.id.action_km_posts).getTitle());
        touch(map, 80);
        assertEquals("Hide Kilometers", menu(map).findItem(R.id.action_km_posts).getTitle());

        shadowOf(map).clickMenuItem(R.id.action_km_posts);
        // Hiding removes every marker and leaves the single track line.
        assertTrue(m.markers.isEmpty());
        assertEquals(1, m.polylines.size());

        // Rebuilt after the phone turns, it has no track line until the posts compute it.
        screen.recreate();
        GoogleMap turned = screen.get().map;
        shadowOf(screen.get()).clickMenuItem(R.id.action_km_posts);
        App.waitFor(() -> turned.markers.size() > 0);
        assertEquals(2, turned.markers.size());
        // No null entry shows the track line was computed before the posts were placed.
        assertFalse(turned.polylines.contains(null));
    }

    @Test
    public void milePostsInImperialUnits() throws Exception {
        // listUnits 1 switches the titles and posts to miles; the same seven-fix ride gets one
        // post instead of two.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("listUnits", "1").commit();
        MapActivity map = openStored(storedTrack(7));
        assertEquals("Show Miles", menu(map).findItem(R.id.action_km_posts).getTitle());
        shadowOf(map).clickMenuItem(R.id.action_km_posts);
        App.waitFor(() -> map.map.markers.size() > 0);
        assertEquals(1, map.map.markers.size());
        assertEquals("1 mi", map.map.markers.get(0).title);
    }
}
