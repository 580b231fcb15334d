/*
 * Checks spoken turn-by-turn guidance along a route built from metre offsets north and east of a
 * fixed point. The route is written as a TCX course or as a cached RideWithGPS file and picked
 * through the file list. Each test launches the app, picks the route, starts recording, then feeds
 * GPS fixes with at or ride and compares what App.spoken() recorded. at moves the main looper on 3
 * s, gives the fix a bearing from the previous one and backdates the service's last fix time. The
 * fields last, north and east carry the position from one call to the next, so each leg of ride
 * starts where the previous one ended.
 */
package com.belsatec.biketracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.android.gms.maps.model.PolylineOptions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Turn-by-turn guidance along a route picked in the route file list, with GPS fixes fed through
 * TrackerService while recording.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteGuidanceTest {
    /** North 500 m, east 500 m, north 300 m, as (north, east) metre offsets every 100 m. */
    static final int[][] PATH = {{0, 0}, {100, 0}, {200, 0}, {300, 0}, {400, 0}, {500, 0}, {500, 100}, {500, 200},
            {500, 300}, {500, 400}, {500, 500}, {600, 500}, {700, 500}, {800, 500}};
    /**
     * One entry per PATH point. A non-null entry becomes a course point at that point, here at the
     * start, at both corners and at the end.
     */
    static final String[] NOTES = {"Head north on Oak St", null, null, null, null, "Turn right onto Main St",
            null, null, null, null, "Turn left onto 5th Ave", null, null, "End of route"};
    /**
     * Spoken when the first fix falls on the route's first point.
     */
    static final String START = "You are beginning on the course, 0 meters from the starting point.";

    MainActivity main;
    ActivityController<MapActivity> map;
    /**
     * The previous fix, used for the bearing of the next one; null until the first fix.
     */
    Location last;
    double north, east;

    @After
    public void tearDown() {
        // Only the map tests build this screen, and it is destroyed before the app closes.
        if (map != null) map.pause().stop().destroy();
        App.close();
    }

    /**
     * 111195 m to a degree of latitude, so 100 m north adds about 0.0009 degrees.
     */
    static double lat(double north) {
        return 49.2 + north / 111195.0;
    }

    /**
     * 72700 m to a degree of longitude near latitude 49.2, where a degree east is shorter than a
     * degree north.
     */
    static double lon(double east) {
        return -123.1 + east / 72700.0;
    }

    /** The route as a TCX course (a CoursePoint per note) or as a cached RideWithGPS route. */
    static String route(int[][] path, String[] notes, boolean tcx) {
        StringBuilder track = new StringBuilder(), course = new StringBuilder();
        float[] d = new float[1];
        // Running distance along the path, so the value at point i is the route length up to it:
        // about 500 m at the first corner and 1300 m at the end.
        double dist = 0;
        for (int i = 0; i < path.length; i++) {
            if (i > 0) {
                Location.distanceBetween(lat(path[i - 1][0]), lon(path[i - 1][1]), lat(path[i][0]), lon(path[i][1]), d);
                dist += d[0];
            }
            // Minutes follow the point index, so points are a minute apart; the same time and
            // position serve both a point's trackpoint and its course point.
            String at = String.format("<Time>2015-06-01T10:%02d:00Z</Time><Position><LatitudeDegrees>%s</LatitudeDegrees>"
                    + "<LongitudeDegrees>%s</LongitudeDegrees></Position>", i, lat(path[i][0]), lon(path[i][1]));
            // The RideWithGPS form is a JSON object per point: x longitude, y latitude, e
            // elevation and d the distance so far.
            track.append(tcx ? "<Trackpoint>" + at + "<AltitudeMeters>10</AltitudeMeters><DistanceMeters>" + dist
                    + "</DistanceMeters></Trackpoint>" : (i > 0 ? "," : "") + "{\"x\":" + lon(path[i][1]) + ",\"y\":"
                    + lat(path[i][0]) + ",\"e\":10,\"d\":" + dist + "}");
            // A TCX course point is named by its point index, and a RideWithGPS course point
            // refers to its track point by that index in i.
            if (notes[i] != null)
                course.append(tcx ? "<CoursePoint><Name>" + i + "</Name>" + at + "<Notes>" + notes[i] + "</Notes></CoursePoint>"
                        : (course.length() > 0 ? "," : "") + "{\"i\":" + i + ",\"n\":\"" + notes[i] + "\"}");
        }
        if (tcx)
            return "<?xml version=\"1.0\"?><TrainingCenterDatabase><Courses><Course><Name>Loop</Name><Track>"
                    + track + "</Track>" + course + "</Course></Courses></TrainingCenterDatabase>";
        // The cached form puts the total distance on the first line, then the route JSON, each
        // line ended by CRLF.
        return dist + "\r\n{\"type\":\"route\",\"route\":{\"name\":\"Loop\",\"updated_at\":\"2015-06-02T09:10:11Z\",\"metrics\":"
                + "{\"distance\":" + dist + "},\"track_points\":[" + track + "],\"course_points\":[" + course + "]}}\r\n";
    }

    static void write(String file, String text) throws IOException {
        // Closing the writer flushes the text before the route list reads the file.
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
    }

    /** Opens the route list with the button, taps the named row and waits for the route to load. */
    void pick(int button, String row) throws InterruptedException {
        main.findViewById(button).performClick();
        Intent list = shadowOf(main).getNextStartedActivityForResult().intent;
        // The list screen is built from the requested intent; clicking the row sets its result,
        // which App.receiveRoute hands to MainActivity.
        Activity files = Robolectric.buildActivity(FileListActivity.class, list).setup().get();
        shadowOf((ListView) files.findViewById(R.id.listFiles)).clickFirstItemContainingText(row);
        App.receiveRoute(main, list, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
    }

    /** Starts recording with the Start button. */
    void start() {
        main.findViewById(R.id.buttonStart).performClick();
        App.deliver();
    }

    /** Launches the app, picks the TCX route Loop, starts recording and sends a fix on its start. */
    void begin(String[] notes) throws Exception {
        main = App.launch();
        // tcxFolder is used as a path prefix, so it must end in a separator.
        write(main.tcxFolder + "Loop.tcx", route(PATH, notes, true));
        pick(R.id.buttonTcx, "Loop");
        start();
        at(0, 0);
    }

    /**
     * A GPS fix 3 s after the last one at the (north, east) offset. Unlike App.fix it carries the
     * heading a moving GPS reports, which the guidance turns into left and right.
     */
    void at(double n, double e) {
        // Moves the main looper clock on, so timers in the app see 3 s pass between fixes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat(n));
        loc.setLongitude(lon(e));
        loc.setAccuracy(5);
        // The first fix has no bearing; after it, riding north gives a bearing of about 0 degrees
        // and riding east about 90.
        if (last != null)
            loc.setBearing(last.bearingTo(loc));
        last = loc;
        north = n;
        east = e;
        // The service takes the time between fixes from the wall clock: 20 m in 3 s is 24 km/h.
        TrackerService.getInstance().lastFixTime = System.currentTimeMillis() - 3000;
        // Delivered to the listeners registered with the shadow LocationManager; App.idle then
        // runs what they post.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(loc);
        App.idle();
    }

    /** Fixes every 20 m in straight lines from the last fix through each (north, east) pair. */
    void ride(double... to) {
        // Takes the arguments in pairs, so their count must be even.
        for (int i = 0; i < to.length; i += 2) {
            double n0 = north, e0 = east, len = Math.hypot(to[i] - n0, to[i + 1] - e0);
            // Steps of 20 m stop more than 0.01 m short of the end, so the end fix is not sent
            // twice. A 500 m leg gives fixes at 20 to 480 m and then at the end, 25 fixes in all.
            for (int s = 20; s < len - 0.01; s += 20)
                at(n0 + (to[i] - n0) * s / len, e0 + (to[i + 1] - e0) * s / len);
            at(to[i], to[i + 1]);
        }
    }

    /** What was said from the given phrase on. */
    static List<String> spokenFrom(String first) {
        List<String> said = new ArrayList<>(App.spoken());
        // indexOf gives -1 when the phrase was never said; clamping to 0 then returns everything,
        // so a failed assertion shows the whole list.
        return said.subList(Math.max(0, said.indexOf(first)), said.size());
    }

    @Test
    public void picksATcxRouteAndGuidesItToTheEnd() throws Exception {
        begin(NOTES);
        // North to the first corner, east to the second corner, then north to the end.
        ride(500, 0, 500, 500, 800, 500);
        // Each note is warned of 140 m ahead and said again at the point itself; St and Ave are
        // spoken in full.
        assertEquals(Arrays.asList("Start Tracking", START, "Ride 500 meters to the North",
                "In 140 meters, Turn right onto Main Street", "Turn right onto Main Street", "continue for 460 meters",
                "In 140 meters, Turn left onto 5th Avenue", "Turn left onto 5th Avenue", "continue for 260 meters",
                "In 140 meters, End of route", "End of route in 40 meters"), App.spoken());
        // The same course with fractional seconds in its times.
        write(main.tcxFolder + "Frac.tcx", route(PATH, NOTES, true).replace(":00Z<", ":00.500Z<"));
        // Only the times end in ":00Z<", so the replacement above gives each time half a second.
        pick(R.id.buttonTcx, "Frac");
        // Counts the phrases so far, so only what the new route's first fix brings is checked.
        int said = App.spoken().size();
        at(0, 0);
        assertTrue(App.spoken().subList(said, App.spoken().size()).contains(START));
    }

    @Test
    public void picksACachedRwgRouteAndWarnsOfTheWrongWay() throws Exception {
        main = App.launch();
        write(main.rwgFolder + "Loop.rwg", route(PATH, NOTES, false));
        pick(R.id.buttonCached, "Loop");
        start();
        at(0, 0);
        // Overshoots the first corner by 60 m, comes back to it and then heads east along the
        // route. Riding south back to the corner, east lies on the rider's left, hence "turn
        // left".
        ride(500, 0, 560, 0, 500, 0, 500, 60);
        assertEquals(Arrays.asList("Turn right onto Main Street",
                "You have gone the wrong way. Turn around and return to the last instruction point",
                "To get back to the route, turn left", "continue for 460 meters"), spokenFrom("Turn right onto Main Street"));
        // A cached route whose points carry no distance along the route.
        write(main.rwgFolder + "Bare.rwg", route(PATH, NOTES, false).replaceAll(",\"d\":[^}]*", ""));
        // The pattern above removes each ,"d": field up to its closing brace. The metrics use the
        // key distance, so only the track points lose their value.
        pick(R.id.buttonCached, "Bare");
        int said = App.spoken().size();
        at(0, 0);
        assertTrue(App.spoken().subList(said, App.spoken().size()).contains(START));
    }

    @Test
    public void afterDriftingOffTheRouteContinuesFromWhereTheRiderRejoins() throws Exception {
        begin(NOTES);
        // Leaves the route at 200 m north and rides 100 m east of it, then comes back at 350 m
        // north, 150 m before the corner at 500.
        ride(200, 0, 250, 100, 350, 100, 350, 0, 390, 0);
        // Back on the route 150 m before the turn.
        assertEquals(Arrays.asList("You've drifted too far away from the course", "Nearest Point  is 100 meters at 7 o'clock",
                "Nearest Point  is 100 meters to your left", "To get back to the route, turn right",
                "continue for 150 meters, then Turn right onto Main Street"), spokenFrom("You've drifted too far away from the course"));
        // Drifting off again beside the last stretch, and back onto it.
        ride(500, 0, 500, 500, 740, 500, 780, 600, 800, 540, 800, 500, 760, 500, 790, 500, 800, 500);
        // After the second corner, the ride leaves the route to 100 m east of the last stretch,
        // rejoins it at its end at 800 north, then rides back and forth along it.
        List<String> said = App.spoken();
        assertEquals(Arrays.asList("You've drifted too far away from the course", "Nearest Point  is 100 meters at 7 o'clock",
                "To get back to the route, turn right", "End of route in 0 meters"), said.subList(said.size() - 4, said.size()));
    }

    @Test
    public void ridingBackAlongTheRouteIsOffCourseOnlyWithCheckOffCourseTicked() throws Exception {
        begin(NOTES);
        // Back along the route, 240 m farther from the next point than at the closest.
        ride(300, 0, 60, 0);
        // Riding back is not reported while checkOffCourse is unticked.
        assertEquals(Arrays.asList("Start Tracking", START, "Ride 500 meters to the North"), App.spoken());
        ActivityController<PreferencesActivity> settings = Robolectric.buildActivity(PreferencesActivity.class).setup();
        PreferenceFragment screen = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        ((CheckBoxPreference) screen.findPreference("checkOffCourse")).setChecked(true);
        // With checkOffCourse ticked above, this fix at 40 m north, 460 m short of the first
        // corner, is reported.
        at(40, 0);
        assertEquals(Arrays.asList("You've drifted too far away from the course", "make a u-turn, then continue for 460 meters"),
                spokenFrom("You've drifted too far away from the course"));
    }

    @Test
    public void cuttingTheCornerMissesTheInstruction() throws Exception {
        begin(NOTES);
        // The diagonal from 400 m north to 100 m past the corner never reaches the corner point at
        // 500 m north.
        ride(400, 0, 500, 100);
        assertEquals(Arrays.asList("You missed an instruction point", "veer right, then continue for 430 meters"),
                spokenFrom("You missed an instruction point"));
    }

    @Test
    public void lostFromTheMapMenuLeadsBackToTheRoute() throws Exception {
        begin(NOTES);
        ride(200, 0, 300, 60);
        main.findViewById(R.id.buttonMap).performClick();
        map = Robolectric.buildActivity(MapActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Lost from the map menu takes effect on the next fix.
        shadowOf(map.get()).clickMenuItem(R.id.action_lost);
        at(320, 60);
        assertEquals(Arrays.asList("Let's get you back on course"), spokenFrom("Let's get you back on course"));
    }

    @Test
    public void tweaksEditedInTheirScreenAreSpokenAfterLostOnTheMainScreen() throws Exception {
        String[] notes = NOTES.clone();
        notes[5] = "Turn right via St Clair";
        main = App.launch();
        write(main.tcxFolder + "Loop.tcx", route(PATH, notes, true));
        // The first pick loads the route before the tweaks are changed.
        pick(R.id.buttonTcx, "Loop");
        ActivityController<TweakActivity> tweaks = Robolectric.buildActivity(TweakActivity.class).setup();
        PreferenceFragment screen = (PreferenceFragment) tweaks.get().getFragmentManager().findFragmentById(android.R.id.content);
        ((EditTextPreference) screen.findPreference("textTweakStillFollowing")).setText("Right on track");
        ((EditTextPreference) screen.findPreference("textTweakExceptions")).setText("onto,on,at,via");
        ((CheckBoxPreference) screen.findPreference("checkTweakVerbose")).setChecked(true);
        tweaks.get().onBackPressed();
        // Loaded again, now with "via" among the words after which St is Saint.
        pick(R.id.buttonTcx, "Loop");
        start();
        at(0, 0);
        ride(200, 0);
        // The Lost button asks for a report, which comes at the next fix: at 220 m north, 280 m
        // before the corner.
        main.findViewById(R.id.buttonLost).performClick();
        at(220, 0);
        assertEquals(Arrays.asList("Right on track. Continue for 280 meters, then Turn right via Saint Clair"),
                spokenFrom("Right on track. Continue for 280 meters, then Turn right via Saint Clair"));
        // Lost beside the end of the route, and again past it.
        ride(500, 0, 500, 500, 740, 500);
        main.findViewById(R.id.buttonLost).performClick();
        // This fix is 30 m east of the last stretch, beside a point 10 m before its end. The fix
        // at 820 north is 20 m past the end and is spoken as 0 m.
        at(790, 530);
        main.findViewById(R.id.buttonLost).performClick();
        at(820, 500);
        assertEquals(Arrays.asList("Right on track. Continue for 10 meters, then End of route", "Right on track. Continue for 0 meters, then End of route"),
                spokenFrom("Right on track. Continue for 10 meters, then End of route"));
    }

    @Test
    public void lapsSpeakTheDistanceAndTimeLeftOnTheRoute() throws Exception {
        // A default profile named Route whose entries hold phrases with % filled by distance left,
        // time left, moving time left, arrival and moving arrival.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("ProfileNames", new HashSet<>(Arrays.asList("Route")))
                .putStringSet("Profile-Route", new HashSet<>(Arrays.asList("Name~Route", "Default~true", "Type~1", "Value~1",
                        "Profile~15~Distance left is %~0~1~0", "Profile~16~Time left is %~0~1~1",
                        "Profile~17~Moving time left is %~0~1~2", "Profile~18~Arrival at %~0~1~3",
                        "Profile~19~Moving arrival at %~0~1~4"))).commit();
        begin(NOTES);
        // The first lap is a quarter kilometre on, 1040 m before the end at 24 km/h.
        ride(260, 0);
        List<String> lap = spokenFrom("Distance left is 1 kilometer");
        assertEquals(5, lap.size());
        // At 260 m north, 1040 m remain; at 20 m per 3 s that is 156 s, or 2 minutes and 36
        // seconds, though the seconds are not pinned down here.
        assertTrue(lap.get(1), lap.get(1).matches("Time left is 2 minutes and \\d+ seconds"));
        assertTrue(lap.get(2), lap.get(2).matches("Moving time left is 2 minutes and \\d+ seconds"));
        // Arrival is a clock time, spoken as a whole hour, as the hour with "oh" and a
        // single-digit minute, or as hour and minutes.
        assertTrue(lap.get(3), lap.get(3).matches("Arrival at \\d+( o'clock| oh \\d|:\\d\\d)"));
        assertTrue(lap.get(4), lap.get(4).matches("Moving arrival at \\d+( o'clock| oh \\d|:\\d\\d)"));
    }

    @Test
    public void speaksYardsAndMilesInImperialUnits() throws Exception {
        // Units choice 2 speaks yards and miles. With 400 set here, 140 m is said as 153 yards,
        // while 500 m (547 yards) and 460 m (503 yards) are said in miles.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("listUnits", "2").putString("textTweakShortToLong", "400").commit();
        begin(NOTES);
        ride(500, 0, 500, 60);
        assertEquals(Arrays.asList("Start Tracking", "You are beginning on the course, 0 yards from the starting point.",
                "Ride 0.3 miles to the North", "In 153 yards, Turn right onto Main Street", "Turn right onto Main Street",
                "continue for 0.3 miles"), App.spoken());
    }

    @Test
    public void refusesATcxRouteWithTwoCoursePoints() throws Exception {
        String[] notes = NOTES.clone();
        // Clearing the start and end notes leaves only the two corner points as course points.
        notes[0] = notes[13] = null;
        begin(notes);
        ride(100, 0);
        main.findViewById(R.id.buttonLost).performClick();
        at(120, 0);
        // With the route refused, nothing but the start phrase is said, even after Lost.
        assertEquals(Arrays.asList("Start Tracking"), App.spoken());
    }

    @Test
    public void simulatorFromTheMapMenuRidesTestTcx() throws Exception {
        main = App.launch();
        // A 60 m course: three points 30 m apart, each with a note.
        write(main.tcxFolder + "Test.tcx", route(new int[][] {{0, 0}, {30, 0}, {60, 0}}, new String[] {"Go", "Keep on", "Stop"}, true));
        pick(R.id.buttonTcx, "Test");
        start();
        main.findViewById(R.id.buttonMap).performClick();
        map = Robolectric.buildActivity(MapActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // The menu keeps this item hidden; its handler runs as a tap on it would.
        shadowOf(map.get()).clickMenuItem(R.id.action_simulation);
        // It holds the start for six one-second ticks, then moves about 8 m a tick.
        for (int i = 0; i < 3 && !App.spoken().contains("Keep on"); i++)
            App.waitFor(() -> App.spoken().contains("Keep on"));
        // "Keep on" is said at the 30 m point; the loop above retries App.waitFor up to three
        // times until it is.
        assertEquals(Arrays.asList("Start Tracking", START, "Ride 30 meters to the North", "Keep on"), spokenFrom("Start Tracking").subList(0, 4));
        // The tick that moved on posted the ridden line to the map before it spoke.
        App.idle();
        List<PolylineOptions> lines = map.get().map.polylines;
        List<com.google.android.gms.maps.model.LatLng> ridden = lines.get(lines.size() - 1).getPoints();
        // The second point of the last line lies between the start and the 30 m point, so the line
        // shows movement past the start.
        assertTrue(ridden.size() > 1 && ridden.get(1).latitude > lat(0) && ridden.get(1).latitude < lat(30));
    }
}
