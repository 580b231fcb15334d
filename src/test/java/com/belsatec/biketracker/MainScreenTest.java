package com.belsatec.biketracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import rwg.RwgServer;

/**
 * The main screen's jobs, each started from the launched app: its buttons, dialogs, the screens it
 * opens and what the service shows on it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    MainActivity activity;

    @After
    public void tearDown() {
        App.close();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        App.deliver();
    }

    AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    void clickDialog(int button) {
        dialog().getButton(button).performClick();
        App.deliver();
    }

    Intent nextScreen() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startPreparesFoldersHelpCredentialsTweaksAndGps() {
        prefs().edit().putString("textRWGEmail", "rider@example.com").putString("textRWGPassword", "secret")
                .putString("textTweakLeft", "on the left").putLong("lastCurrentTime", System.currentTimeMillis()).commit();
        activity = App.launch();
        for (String folder : new String[] {activity.gpxFolder, activity.kmlFolder, activity.sumFolder,
                activity.rwgFolder, activity.tcxFolder}) {
            assertTrue(folder, folder.endsWith("/") && new File(folder).isDirectory());
        }
        assertTrue(new File(AppPaths.trackerDir + "RideWithGPS.htm").isFile());
        assertEquals("rider@example.com", SharedState.lastAddress);
        assertEquals("secret", SharedState.lastLabel);
        assertEquals("straight ahead", prefs().getString("textTweakAhead", ""));
        assertEquals("on the left", prefs().getString("textTweakLeft", ""));
        // Init made the service call restoreState: a recent fix offers the previous track.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonResume).getVisibility());
        assertEquals("Profile: " + TrackerService.getInstance().settings.getSelectedName(), text(R.id.textProfile));
        LocationManager lm = activity.getSystemService(LocationManager.class);
        assertFalse(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void startButtonRecordsSpeaksAndStops() {
        activity = App.launch();
        assertEquals(View.GONE, activity.findViewById(R.id.buttonResume).getVisibility());
        click(R.id.buttonStart);
        assertTrue(TrackerService.getInstance().isTracking());
        assertEquals("Stop", text(R.id.buttonStart));
        assertTrue(activity.isTracking());
        assertTrue(App.spoken().contains("Start Tracking"));
        click(R.id.buttonStart);
        assertFalse(TrackerService.getInstance().isTracking());
        assertEquals("Start", text(R.id.buttonStart));
        assertTrue(App.spoken().contains("Tracking Terminated"));
        assertTrue(new File(activity.sumFolder + TrackerService.getInstance().trackName + ".sum").isFile());
    }

    @Test
    public void statusShowsTheFixesRecorded() {
        activity = App.launch();
        click(R.id.buttonStart);
        App.fix(49.2, -123.1, 5, 1000);
        App.fix(49.201, -123.1, 3, 1000);
        App.fix(49.202, -123.1, 60, 1000);
        assertEquals("Points: 2", text(R.id.textPoints));
        assertEquals("Accuracy 1-7 m: [0, 0, 1, 0, 1, 0, 0]", text(R.id.textAccuracyCounts));
        assertEquals("Accuracy: 60 m", text(R.id.textAccuracy));
        assertEquals("0.11 km", text(R.id.textDistance));
    }

    @Test
    public void screenFollowsTheServiceWhenRebuiltWhileRecording() {
        activity = App.launch();
        click(R.id.buttonStart);
        App.fix(49.2, -123.1, 5, 1000);
        App.fix(49.201, -123.1, 5, 1000);
        activity = App.main.recreate().get();
        App.deliver();
        assertEquals("Stop", text(R.id.buttonStart));
        assertEquals(View.GONE, activity.findViewById(R.id.buttonResume).getVisibility());
        click(R.id.buttonStart);
        assertFalse(TrackerService.getInstance().isTracking());
    }

    @Test
    public void forceStartStartsTheSummaryOnlyWhenConfirmed() {
        activity = App.launch();
        click(R.id.buttonForce);
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(TrackerService.getInstance().trackSummary.isStarted());
        click(R.id.buttonForce);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(TrackerService.getInstance().trackSummary.isStarted());
    }

    @Test
    public void profileChooserSelectsSavesAndShows() {
        prefs().edit().putStringSet("ProfileNames", new HashSet<String>(Arrays.asList("Road", "Gravel")))
                .putStringSet("Profile-Road", new HashSet<String>(Arrays.asList("Name~Road", "Default~true")))
                .putStringSet("Profile-Gravel", new HashSet<String>(Arrays.asList("Name~Gravel"))).commit();
        activity = App.launch();
        assertEquals("Profile: Road", text(R.id.textProfile));
        click(R.id.buttonProfile);
        AlertDialog chooser = dialog();
        ListView list = (ListView) shadowOf(chooser).getView();
        int gravel = TrackerService.getInstance().settings.getProfile(0).name.equals("Gravel") ? 0 : 1;
        shadowOf(list).performItemClick(gravel);
        App.deliver();
        assertFalse(chooser.isShowing());
        assertEquals("Profile: Gravel", text(R.id.textProfile));
        ProfileList2 saved = new ProfileList2();
        saved.loadProfiles(activity);
        assertEquals("Gravel", saved.getSelectedName());
    }

    @Test
    public void offsetButtonsMoveTheDistanceByTenMetres() {
        activity = App.launch();
        assertEquals("0.00 km", text(R.id.textDistance));
        click(R.id.buttonPlus);
        click(R.id.buttonPlus);
        assertEquals("0.02 km", text(R.id.textDistance));
        click(R.id.buttonMinus);
        assertEquals("0.01 km", text(R.id.textDistance));
    }

    @Test
    public void doubleTapOnTheDisplaySpeaksTheSummary() {
        activity = App.launch();
        click(R.id.buttonStart);
        int before = App.spoken().size();
        View panel = activity.findViewById(R.id.panelDisplay);
        long t = SystemClock.uptimeMillis();
        for (long at : new long[] {t, t + 100}) {
            panel.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 20, 20, 0));
            panel.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        }
        App.deliver();
        assertTrue(App.spoken().subList(before, App.spoken().size()).stream().anyMatch(p -> p.startsWith("Distance is")));
    }

    @Test
    public void mapButtonOpensTheMapWithTrackingWhileRecording() {
        activity = App.launch();
        click(R.id.buttonMap);
        Intent map = nextScreen();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertFalse(map.hasExtra("Tracking"));
        Robolectric.buildActivity(MapActivity.class, map).setup().pause().stop().destroy();
        click(R.id.buttonStart);
        click(R.id.buttonMap);
        map = nextScreen();
        assertTrue(map.hasExtra("Tracking"));
        Robolectric.buildActivity(MapActivity.class, map).setup().pause().stop().destroy();
        assertEquals(TrackerService.getInstance().trackName, activity.routeData.trackName);
    }

    @Test
    public void helpOpensTheRideWithGpsPageAndTheGuideLink() {
        activity = App.launch();
        click(R.id.buttonHelp);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1352, page.requestCode);
        assertEquals("RideWithGPS.htm", page.intent.getStringExtra("page"));
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page.intent).setup().get();
        assertEquals("file://" + AppPaths.trackerDir + "RideWithGPS.htm",
                shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        click(R.id.buttonHelp);
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("http://help.example/guide", nextScreen().getStringExtra("page"));
    }

    @Test
    public void exitIsOfferedInAConfirmation() {
        activity = App.launch();
        click(R.id.buttonExit);
        AlertDialog exit = dialog();
        assertEquals("Exit", exit.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void buttonsOpenTheirScreens() {
        activity = App.launch();
        Object[][] screens = {{R.id.buttonSettings, PreferencesActivity.class, null},
                {R.id.buttonTracks, FileListActivity.class, "sum"}, {R.id.buttonTcx, FileListActivity.class, "tcx"},
                {R.id.buttonCached, FileListActivity.class, "rwg"}, {R.id.buttonRwg, RWGRoutesActivity.class, null},
                {R.id.buttonAbout, AboutActivity.class, null}};
        for (Object[] screen : screens) {
            click((Integer) screen[0]);
            Intent intent = nextScreen();
            assertEquals(((Class<?>) screen[1]).getName(), intent.getComponent().getClassName());
            assertEquals(screen[2], intent.getStringExtra("extension"));
        }
    }

    @Test
    public void permissionPromptsAskAndGpsStartsOnceGranted() {
        App.main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = App.main.get();
        ShadowActivity shadow = shadowOf(activity);
        while (shadow.getNextStartedService() != null) { }
        List<Dialog> shown = ShadowAlertDialog.getShownDialogs();
        assertEquals(2, shown.size());
        ((AlertDialog) shown.get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(new File(activity.gpxFolder).isDirectory());
        ((AlertDialog) shown.get(1)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadow.getNextStartedService());
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(shadow.getNextStartedService().hasExtra("GPS"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(3, shadow.getLastRequestedPermission().requestCode);
    }
    @Test
    public void resumeContinuesThePreviousTrackAfterARestart() throws Exception {
        activity = App.launch();
        click(R.id.buttonStart);
        String track = TrackerService.getInstance().trackName;
        App.fix(49.2, -123.1, 5, 1000);
        App.fix(49.201, -123.1, 5, 1000);
        App.close();
        activity = App.launch();
        click(R.id.buttonResume);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        App.waitFor(() -> TrackerService.getInstance().isTracking());
        assertTrue(App.spoken().contains("Restarting Previous Track"));
        assertEquals(track, TrackerService.getInstance().trackName);
        assertEquals("Stop", text(R.id.buttonStart));
        assertEquals(View.GONE, activity.findViewById(R.id.buttonResume).getVisibility());
    }

    /** Opens a file list with the button, taps its first row and hands the pick back. */
    Intent pickFirst(int button) {
        click(button);
        Intent list = shadowOf(activity).getNextStartedActivityForResult().intent;
        FileListActivity files = Robolectric.buildActivity(FileListActivity.class, list).setup().get();
        shadowOf((ListView) files.findViewById(R.id.listFiles)).performItemClick(0);
        shadowOf(activity).receiveResult(list, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
        return shadowOf(files).getResultIntent();
    }

    @Test
    public void lostButtonTellsALoadedRouteTheRiderIsLost() throws Exception {
        activity = App.launch();
        StringBuilder track = new StringBuilder(), course = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            String at = "<Time>2015-06-01T10:0" + i + ":00Z</Time><Position><LatitudeDegrees>" + (49.2 + i * 0.002)
                    + "</LatitudeDegrees><LongitudeDegrees>-123.1</LongitudeDegrees></Position>";
            track.append("<Trackpoint>" + at + "</Trackpoint>");
            course.append("<CoursePoint>" + at + "<Notes>Go on " + i + "</Notes></CoursePoint>");
        }
        try (FileWriter w = new FileWriter(activity.tcxFolder + "Line.tcx")) {
            w.write("<TrainingCenterDatabase><Courses><Course><Track>" + track + "</Track>" + course
                    + "</Course></Courses></TrainingCenterDatabase>");
        }
        boolean[] loaded = {false};
        TrackerService.getInstance().announcer.setListener(result -> loaded[0] = result);
        pickFirst(R.id.buttonTcx);
        App.waitFor(() -> loaded[0]);
        click(R.id.buttonStart);
        App.fix(49.2, -123.1, 5, 3000);
        click(R.id.buttonLost);
        App.fix(49.2006, -123.1, 5, 3000);
        assertTrue(App.spoken().get(App.spoken().size() - 1).startsWith("You are still successfully following the route"));
    }

    @Test
    public void screenResultsLogInAgainLoadTheRouteAndMapThePickedTrack() throws Exception {
        RwgServer server = new RwgServer(0, new File("stubs/rwg/account.txt"), new File("stubs/rwg/routes"));
        prefs().edit().putString("textRWGServer", "http://127.0.0.1:" + server.start() + "/").commit();
        try {
            SharedState.lastTag = "";
            activity = App.launch();
            click(R.id.buttonSettings);
            prefs().edit().putString("textRWGEmail", "rider@example.com").putString("textRWGPassword", "secret word").commit();
            shadowOf(activity).receiveResult(nextScreen(), Activity.RESULT_CANCELED, new Intent().putExtra("RWG", true));
            App.waitFor(() -> SharedState.lastTag.length() > 0);
            assertEquals(server.authToken(), SharedState.lastTag);

            boolean[] loaded = {false};
            TrackerService.getInstance().announcer.setListener(result -> loaded[0] = result);
            click(R.id.buttonRwg);
            shadowOf(activity).receiveResult(nextScreen(), Activity.RESULT_OK, new Intent().putExtra("id", 1));
            App.waitFor(() -> loaded[0]);
            assertTrue(TrackerService.getInstance().announcer.hasRoute());
        } finally {
            server.stop();
        }
        click(R.id.buttonStart);
        App.fix(49.2, -123.1, 5, 1000);
        App.fix(49.201, -123.1, 5, 1000);
        click(R.id.buttonStart);
        String name = pickFirst(R.id.buttonTracks).getStringExtra("name");
        assertEquals(TrackerService.getInstance().trackName, name);
        assertEquals(MapActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals(name, activity.routeData.trackName);
        App.waitFor(() -> new File(activity.kmlFolder + name + ".kml").isFile());
        assertTrue(new File(activity.kmlFolder + name + ".kml").isFile());
    }
}
