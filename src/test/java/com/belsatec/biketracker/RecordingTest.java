/*
 * Robolectric tests that drive MainActivity and TrackerService through whole rides, feeding GPS
 * fixes through App.fix and checking the screen, the spoken lines, the notification and the GPX,
 * .sum and .log files. Each test sets preferences first, then calls launch, which sets the
 * activity and service fields the helpers use. Button clicks and intents are followed by
 * App.deliver so posted work runs before asserting. The ride helpers put fixes on a northward
 * line, so each step adds the same distance and expected kilometre readings follow by
 * multiplication. App.close in tearDown lets the next test start a fresh service.
 */
package com.belsatec.biketracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Recording a ride: the commands MainActivity sends to TrackerService, what each GPS fix does, and
 * what the rider hears and finds in the GPX and .sum files.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Set by launch and replaced after a recreate, because the helpers read views from this
     * instance.
     */
    MainActivity activity;
    /**
     * Taken from TrackerService.getInstance after launch, so it is the service the activity just
     * started.
     */
    TrackerService service;

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Stores the one profile, selected, with the given "Key~value" settings and phrases. */
    static void profile(String... settings) {
        // A set, so a setting passed twice is stored once; the name and default entries are added
        // to whatever is passed.
        HashSet<String> set = new HashSet<String>(Arrays.asList(settings));
        set.add("Name~Test");
        set.add("Default~true");
        // commit, not apply, so the profile is written before launch reads it.
        prefs().edit().putStringSet("ProfileNames", Collections.singleton("Test")).putStringSet("Profile-Test", set).commit();
    }

    @Before
    public void setUp() {
        // The login the service sends at its start goes to a closed local port, not to the web.
        prefs().edit().putString("textRWGServer", "http://127.0.0.1:1/").commit();
    }

    @After
    public void tearDown() {
        // Runs after every test, so a service left running cannot leak into the next test.
        App.close();
    }

    void launch() {
        // Must run before any helper, since click, send, text and ride all use these fields.
        activity = App.launch();
        service = TrackerService.getInstance();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // Delivers the work the click posted, so assertions see its effects.
        App.deliver();
    }

    /** Sends one extra to the service as MainActivity does. */
    void send(Intent intent) {
        activity.startService(intent.setClass(activity, TrackerService.class));
        App.deliver();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A fix on a line northward, the given seconds after the last one (the service times fixes by
     * the wall clock): 0.003 degrees is 335.1 m with the 1.004 tweak, so 20 km/h in a minute.
     */
    void ride(double step, float accuracy, int seconds) {
        // Setting the previous fix time sets the gap the service measures; the long literal keeps
        // large second counts such as 603 from overflowing int.
        service.lastFixTime = System.currentTimeMillis() - seconds * 1000L;
        // Longitude stays 4, so only latitude moves; step 4 gives latitude 51.012.
        App.fix(51 + step * 0.003, 4, accuracy, 1000);
    }

    void ride(double step, float accuracy) {
        ride(step, accuracy, 60);
    }

    void ride(double step) {
        ride(step, 3f, 60);
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    /**
     * Four fixes give three steps: 3 × 335.1 = 1005.2 m, shown as "1.01 km" and written into the
     * summary.
     */
    @Test
    public void startAndStopRecordATrackAndItsSummary() throws Exception {
        profile("Type~1");
        // The ending is stored as a special profile, and its phrase is spoken after "Tracking
        // Terminated".
        prefs().edit().putStringSet("SpecialProfiles", Collections.singleton("End"))
                .putStringSet("Endings", new HashSet<String>(Arrays.asList("Name~End", "Profile~4~Distance ridden was %~0~2~0"))).commit();
        launch();
        click(R.id.buttonStart);
        Notification note = shadowOf(service).getLastForegroundNotification();
        assertEquals("Bike Tracker", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Stop", text(R.id.buttonStart));
        for (int i = 0; i < 4; i++) ride(i);
        assertEquals("1.01 km", text(R.id.textDistance));
        assertEquals("Points: 4", text(R.id.textPoints));
        click(R.id.buttonStart);
        // Arrives after stopping, so the accuracy display keeps the 3 m of the last recorded fix
        // instead of 9.
        App.fix(51.1, 4, 9f, 1000);
        assertEquals("Accuracy: 3 m", text(R.id.textAccuracy));

        assertEquals(Arrays.asList("Start Tracking", "Tracking Terminated", "Distance ridden was 1.01 kilometers"), App.spoken());
        assertTrue(shadowOf(service).isForegroundStopped());
        String gpx = read(activity.gpxFolder + service.trackName + ".gpx");
        assertEquals(3, gpx.split("<trkpt").length - 1);
        assertTrue(gpx.contains("<trkpt lat=\"51.009\" lon=\"4.0\">") && gpx.endsWith("</trkseg>\r\n</trk>\r\n</gpx>\r\n"));
        String sum = read(activity.sumFolder + service.trackName + ".sum");
        assertTrue(sum, sum.contains("<tweak>1.004</tweak>") && sum.contains("<distance>1005.2") && sum.contains("<accuracy3>4</accuracy3>"));
        assertEquals("Start", text(R.id.buttonStart));
    }

    @Test
    public void eachAcceptedFixIsCountedByAccuracyAndDrawnOnTheMap() {
        launch();
        // Sent before start, so it is not counted: points stay at 0.
        ride(0);
        assertEquals("Points: 0", text(R.id.textPoints));
        click(R.id.buttonStart);
        click(R.id.buttonMap);
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        ride(0, 0.4f);
        ride(1, 2.4f);
        // Of these five fixes only this one, at 49.6 m, is left out of the count, which stays at
        // 4.
        ride(2, 49.6f);
        ride(3, 49.4f);
        ride(4, 12f);
        assertEquals("Points: 4", text(R.id.textPoints));
        // 0.4 m falls in the first bucket, 2.4 m in the second, and 49.4 m and 12 m both in the
        // last.
        assertEquals("Accuracy 1-7 m: [1, 1, 0, 0, 0, 0, 2]", text(R.id.textAccuracyCounts));
        // The skipped fix sits at step 2, so distance runs from step 0 to step 4: 4 × 335.1 =
        // 1340.4 m, "1.34 km".
        assertEquals("1.34 km", text(R.id.textDistance));
        List<LatLng> path = map.get().map.polylines.get(map.get().map.polylines.size() - 1).points;
        assertEquals(3, path.size());
        assertEquals(51.012, path.get(2).latitude, 1e-9);
        map.pause().stop().destroy();
    }

    @Test
    public void aDistanceProfileSpeaksEveryTwoQuarterKilometres() {
        profile("Type~1", "Value~2", "Profile~4~Distance is %~0~2~0");
        launch();
        click(R.id.buttonStart);
        for (int i = 0; i < 5; i++) ride(i);
        // Value~2 sets a 0.5 km interval: 670.2 m passes 0.5 and 1005.2 m passes 1.0, while 1340.4
        // m does not reach 1.5, so only two distances are spoken.
        assertEquals(Arrays.asList("Start Tracking", "Distance is 0.67 kilometers", "Distance is 1.01 kilometers"), App.spoken());
    }

    @Test
    public void aTimeProfileSpeaksWhenItsMinutesHavePassed() {
        profile("Type~0", "Value~2", "Profile~2~Riding time is %~0~0~0");
        launch();
        click(R.id.buttonStart);
        ride(0);
        ride(1);
        // The summary started at the first fix, a minute back; moving its start back lets time pass.
        service.trackSummary.startTime -= 45000;
        ride(2);
        // Together with the shift of 120 s below, start moves back 210 s in all; the spoken list
        // holds the 2 and 4 minute marks.
        service.trackSummary.startTime -= 45000;
        ride(3);
        ride(4);
        service.trackSummary.startTime -= 120000;
        ride(5);
        assertEquals(Arrays.asList("Start Tracking", "Riding time is 2 minutes ", "Riding time is 4 minutes "), App.spoken());
    }

    @Test
    public void aLostFixIsSpokenAfterFourSecondsAndItsReturnAfterwards() {
        profile("SpeakLostGPS~true");
        launch();
        click(R.id.buttonStart);
        App.fix(51, 4, 3f, 0);
        // 3.9 s after the previous fix is still inside the four-second limit, so nothing new is
        // spoken.
        App.fix(51, 4, 3f, 3900);
        assertEquals(Arrays.asList("Start Tracking"), App.spoken());
        // 4.1 s crosses the limit: loss is announced, then the regain with its duration.
        App.fix(51, 4, 3f, 4100);
        assertEquals("GPS fix has been lost", App.spoken().get(1));
        assertTrue(App.spoken().get(2).startsWith("GPS fix regained after "));
    }

    /** Puts an app in front, as the usage statistics report it. */
    static void inFront(String packageName, long lastUsed) {
        long now = System.currentTimeMillis();
        UsageStatsManager usage = RuntimeEnvironment.getApplication().getSystemService(UsageStatsManager.class);
        // The last-used time is now plus the offset, so a later call with a larger offset puts
        // that app in front.
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(packageName).setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now + lastUsed).build());
    }

    @Test
    public void nothingIsSpokenWhileAQuietAppIsInFront() {
        prefs().edit().putStringSet("quiteApps", Collections.singleton("com.example.music")).commit();
        launch();
        inFront("com.example.music", 0);
        click(R.id.buttonStart);
        // With the listed app in front, even "Start Tracking" is silent.
        assertEquals(0, App.spoken().size());
        inFront("com.example.maps", 1);
        click(R.id.buttonStart);
        assertEquals(Arrays.asList("Tracking Terminated"), App.spoken());
    }

    @Test
    public void theTweakFactorScalesEveryDistance() throws Exception {
        launch();
        send(new Intent().putExtra("Tweak", 2f));
        click(R.id.buttonStart);
        // Three steps of 333.8 m before the tweak, doubled: 2002.8 m, shown as "2.00 km".
        for (int i = 0; i < 4; i++) ride(i);
        assertEquals("2.00 km", text(R.id.textDistance));
        click(R.id.buttonStart);
        assertTrue(read(activity.sumFolder + service.trackName + ".sum").contains("<tweak>2.0</tweak>"));
    }

    @Test
    public void aNewMainScreenShowsTheRideInProgress() {
        launch();
        click(R.id.buttonStart);
        ride(0);
        ride(1);
        // The rebuilt activity must pick up the running ride from the service.
        App.main.recreate();
        activity = App.main.get();
        App.deliver();
        ride(2);
        assertEquals("Stop", text(R.id.buttonStart));
        // Three fixes give two steps, 670.2 m, whatever screen displayed them.
        assertEquals("0.67 km", text(R.id.textDistance));
        assertEquals("Points: 3", text(R.id.textPoints));
    }

    @Test
    public void aSubSummarySpeaksItsOwnLapsUntilItEnds() {
        profile("Type~1", "Value~2", "Profile~4~Distance is %~0~2~0");
        launch();
        click(R.id.buttonStart);
        for (int i = 0; i < 3; i++) ride(i);
        send(new Intent().putExtra("SubSummary", true));
        // The sub-summary counts from step 2: two steps, 670.2 m, reach its first 0.5 km mark
        // again.
        ride(3);
        ride(4);
        send(new Intent().putExtra("SubSummary", false));
        ride(5);
        // After returning, the main summary holds all five steps: 1675.5 m, "1.68 kilometers".
        assertEquals(Arrays.asList("Start Tracking", "Distance is 0.67 kilometers", "Begin new summary", "Distance is 0.67 kilometers",
                "Return to normal summary", "Distance is 1.68 kilometers"), App.spoken());
    }

    @Test
    public void aDoubleTapSaysTheSummaryAtTheProfilesTapLevel() {
        profile("DoubleTapPass~2", "Profile~4~Distance is %~1~2~0", "Profile~5~Moving for %~2~2~1");
        launch();
        click(R.id.buttonStart);
        ride(0);
        ride(1);
        View panel = activity.findViewById(R.id.panelDisplay);
        long t = SystemClock.uptimeMillis();
        // Two down-up pairs 150 ms apart, each pair held for 50 ms, form the double tap on the
        // display panel.
        for (int[] e : new int[][] {{0, MotionEvent.ACTION_DOWN}, {50, MotionEvent.ACTION_UP}, {150, MotionEvent.ACTION_DOWN}, {200, MotionEvent.ACTION_UP}}) {
            panel.dispatchTouchEvent(MotionEvent.obtain(t, t + e[0], e[1], 10, 10, 0));
        }
        App.deliver();
        // Only the profile line whose tap level matches DoubleTapPass~2 is said; the one marked
        // 2~2~1 stays silent.
        assertEquals(Arrays.asList("Start Tracking", "Distance is 0.34 kilometers"), App.spoken());
        // 1.997 km at two decimals is 2.00, said as a whole number.
        send(new Intent().putExtra("Offset", 1662f));
        send(new Intent().putExtra("SaySummary", true));
        assertEquals("Distance is 2 kilometers", App.spoken().get(2));
    }

    @Test
    public void theOffsetButtonsMoveTheDistanceByTenMetres() {
        launch();
        click(R.id.buttonStart);
        ride(0);
        ride(1);
        click(R.id.buttonPlus);
        click(R.id.buttonPlus);
        click(R.id.buttonPlus);
        // One step plus three 10 m offsets: 335.1 + 30 = 365.1 m, "0.37 km".
        assertEquals("0.37 km", text(R.id.textDistance));
        click(R.id.buttonMinus);
        ride(2);
        // One offset taken back leaves 20 m: 670.2 + 20 = 690.2 m, "0.69 km".
        assertEquals("0.69 km", text(R.id.textDistance));
    }

    @Test
    public void forceStartBeforeTheFirstFixRecordsThatFix() throws Exception {
        launch();
        click(R.id.buttonStart);
        click(R.id.buttonForce);
        // Confirms the force-start dialog, so the first fix after it is written to the track.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.deliver();
        ride(0);
        assertEquals(1, read(activity.gpxFolder + service.trackName + ".gpx").split("<trkpt").length - 1);
    }

    @Test
    public void resumeContinuesThePreviousTrackAfterARestart() throws Exception {
        launch();
        click(R.id.buttonStart);
        for (int i = 0; i < 3; i++) ride(i);
        String track = service.trackName;
        App.close();
        launch();
        // Gives the new service a current fix before resuming.
        ride(3);
        // That ride's last fix was 5.5 s before this one: the gap is filled with a point a second.
        prefs().edit().putLong("lastCurrentTime", service.lastFixTime - 5500).commit();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonResume).getVisibility());
        // The resume button is shown because a previous track exists.
        click(R.id.buttonResume);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.deliver();
        App.waitFor(() -> service.isTracking());
        assertEquals(Arrays.asList("Restarting Previous Track"), App.spoken());
        assertEquals("Stop", text(R.id.buttonStart));
        ride(4);
        // The resumed track keeps its earlier distance: four steps, 1340.4 m.
        assertEquals("1.34 km", text(R.id.textDistance));
        click(R.id.buttonStart);
        String gpx = read(activity.gpxFolder + track + ".gpx");
        // One segment means the fill-in points joined the old track instead of opening a new
        // segment.
        assertEquals(1, gpx.split("</trkseg>").length - 1);
        assertEquals(2 + 4 + 1, gpx.split("<trkpt").length - 1);
        assertTrue(gpx.contains("lat=\"51.0066") && gpx.contains("lat=\"51.0072\""));
        assertTrue(read(activity.sumFolder + track + ".sum").contains("<distance>1340."));

        click(R.id.buttonStart);
        ride(5);
        ride(6);
        // A fresh start after stopping counts from zero: one step, 0.34 km.
        assertEquals("0.34 km", text(R.id.textDistance));
        // Stopped, the screen rebuilt, and resumed before the next fix: no gap to fill in.
        click(R.id.buttonStart);
        App.main.recreate();
        activity = App.main.get();
        App.deliver();
        click(R.id.buttonResume);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.deliver();
        App.waitFor(() -> service.isTracking());
        assertEquals("Stop", text(R.id.buttonStart));

        // The phone restarted and knows no fix yet: the track resumes all the same.
        App.close();
        // Clears the last known GPS location, so the service starts with no fix.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        launch();
        click(R.id.buttonResume);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.deliver();
        App.waitFor(() -> service.isTracking());
        assertEquals("Stop", text(R.id.buttonStart));
        // The next ride starts from zero.
        click(R.id.buttonStart);
        // Stopping the resumed track, then starting again, begins a new ride.
        click(R.id.buttonStart);
        ride(7);
        ride(8);
        assertEquals("0.34 km", text(R.id.textDistance));
    }

    @Test
    public void theDebugLogRecordsEachFixTheRouteEngineIsFed() throws Exception {
        prefs().edit().putBoolean("checkLog", true).commit();
        launch();
        // A one-route file with two track points on the same line the rides follow.
        Files.write(new File(activity.rwgFolder + "loop.rwg").toPath(), ("1\n{\"route\":{\"updated_at\":\"2024-01-01T00:00:00\",\"name\":\"Loop\",\"metrics\":"
                + "{\"distance\":1000},\"track_points\":[{\"x\":4,\"y\":51,\"e\":0},{\"x\":4,\"y\":51.009,\"e\":0}],\"course_points\":[]}}\n").getBytes());
        click(R.id.buttonCached);
        // Hands the chosen route back to the activity as the route picker would.
        App.receiveRoute(activity, shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("name", "loop").putExtra("extension", "rwg"));
        click(R.id.buttonStart);
        ride(0);
        ride(1);
        // Takes the first .log file in the tracker folder; the test expects it to exist.
        String log = read(new File(AppPaths.trackerDir).listFiles((dir, name) -> name.endsWith(".log"))[0].getPath());
        assertTrue(log, log.contains("Starting Log\n") && log.contains("loc = 51.0, 4.0") && log.contains("| 51.003, 4.0"));
    }

    @Test
    public void fixesBelowAQuarterOfTheMinimumSpeedAddNoDistanceUntilTheRiderSpeedsUp() {
        profile("MinimumSpeed~16");
        launch();
        click(R.id.buttonStart);
        ride(0);
        ride(1);
        // 335.1 m in 603 s is about 2 km/h, under a quarter of 16 km/h, so the reading stays at
        // one step.
        ride(2, 3f, 603);
        assertEquals("0.34 km", text(R.id.textDistance));
        // 335.1 m in 201 s is 6 km/h, above 4 km/h; the reading then shows all three steps, 1005.2
        // m.
        ride(3, 3f, 201);
        assertEquals("1.01 km", text(R.id.textDistance));
        // 6 km/h is 3.7 mph, below a quarter of 16 in miles.
        App.close();
        profile("MinimumSpeed~16", "UnitsOfMeasure~1");
        launch();
        click(R.id.buttonStart);
        ride(0);
        ride(1);
        ride(2, 3f, 201);
        // With miles, only the first step counts: 335.1 m is 0.21 miles.
        assertEquals("0.21 miles", text(R.id.textDistance));
    }
}
