/*
 * Drives FileListActivity the way the main screen opens it. Each test writes gpx, kml, sum, tcx or
 * rwg files into the app's folders, clicks a main-screen button, builds the list from the intent
 * recorded for a result, and reads rows back as "name|info". Picking returns the list's result to
 * MainActivity through the saved request, and finishTasks waits on the AsyncTask serial executor
 * before asserting. Folders and the static sort flags are cleared around each test, and a loopback
 * RwgServer takes the login the service makes on start.
 */
package com.belsatec.biketracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import rwg.RwgServer;

/**
 * The track and route lists opened from the main screen: listing, sorting, picking, renaming and
 * deleting, on files written by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class FileListTest {
    /**
     * The main screen from App.launch; its folder fields give every path the tests write.
     */
    MainActivity main;
    /**
     * The intent of the last list opened, kept so pick can return the list's result against the
     * same request.
     */
    Intent request;
    /** The service logs in at its start; on loopback, so no task waits on the network. */
    RwgServer server = new RwgServer(0, new File("stubs/rwg/account.txt"), new File("stubs/rwg/routes"));

    /**
     * The server is started and its port stored before App.launch, because the service logs in
     * while it starts. clear comes after launch because it reads folder paths from main.
     */
    @Before
    public void setUp() throws IOException {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("textRWGServer", "http://127.0.0.1:" + server.start() + "/").commit();
        main = App.launch();
        clear();
    }

    @After
    public void tearDown() {
        App.close();
        server.stop();
        clear();
    }

    /** The data folders and the sort choice outlive a test (they are static), so they are reset around each. */
    void clear() {
        RideFile.sortByName = RideFile.sortByDate = false;
        for (String folder : new String[] {main.gpxFolder, main.kmlFolder, main.sumFolder, main.tcxFolder, main.rwgFolder}) {
            clear(new File(folder));
        }
    }

    /**
     * Empties a folder depth first but keeps the folder itself. listFiles gives null for a plain
     * file or a missing folder, which ends the recursion; children go first so each subfolder is
     * empty when delete reaches it.
     */
    static void clear(File folder) {
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            clear(files[i]);
            files[i].delete();
        }
    }

    static File write(String path, String text) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
        return file;
    }

    /** Writes a track's gpx, kml and sum as the app names them. */
    void track(String name, int metres) throws IOException {
        String points = "";
        for (int i = 0; i < 3; i++) {
            points += "<trkpt lat=\"49.2" + i + "\" lon=\"-123.1\"><ele>10</ele><time>2024-03-01T09:3" + i + ":00Z</time></trkpt>";
        }
        write(main.gpxFolder + name + ".gpx", "<?xml version=\"1.0\"?><gpx><trk><trkseg>" + points + "</trkseg></trk></gpx>");
        write(main.kmlFolder + name + ".kml", "<kml/>");
        write(main.sumFolder + name + ".sum", "<data><distance>" + metres + "</distance></data>");
    }

    /** A TCX course of three points, each with a course point. */
    static String tcx() {
        // Times start at 10:00 on 01-Mar-2024, the date the route lists show for each tcx file.
        String points = "", turns = "";
        for (int i = 0; i < 3; i++) {
            String at = "<Time>2024-03-01T10:0" + i + ":00Z</Time><Position><LatitudeDegrees>49.2" + i
                    + "</LatitudeDegrees><LongitudeDegrees>-123.1</LongitudeDegrees></Position>";
            points += "<Trackpoint>" + at + "</Trackpoint>";
            turns += "<CoursePoint>" + at + "<Notes>Turn " + i + "</Notes></CoursePoint>";
        }
        return "<TrainingCenterDatabase><Courses><Course><Track>" + points + "</Track>" + turns
                + "</Course></Courses></TrainingCenterDatabase>";
    }

    /** A cached RideWithGPS route as TrackLoader writes it: distance, then the JSON. */
    static String rwg(String name) {
        // The distance line and the JSON line each end in CRLF; the route has two track points
        // 0.01 degrees apart and no course points.
        return "2200.0\r\n{\"route\":{\"name\":\"" + name + "\",\"updated_at\":\"2024-03-01T10:00:00Z\",\"metrics\":{\"distance\":2200},"
                + "\"track_points\":[{\"x\":-123.1,\"y\":49.2,\"e\":10},{\"x\":-123.1,\"y\":49.21,\"e\":10}],\"course_points\":[]}}\r\n";
    }

    /** Clicks a main-screen button and opens the file list it starts for a result. */
    FileListActivity open(int button) {
        main.findViewById(button).performClick();
        // Robolectric only records activities started for a result, so the list is built here from
        // the recorded intent after checking that it targets FileListActivity.
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FileListActivity.class.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(FileListActivity.class, request).setup().get();
    }

    /** The rows as shown, "name|info". */
    static List<String> rows(FileListActivity list) {
        ListView view = list.findViewById(R.id.listFiles);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // A null convert view makes the adapter build each row fresh, so the text reflects the
            // current data.
            View row = view.getAdapter().getView(i, null, view);
            rows.add(((TextView) row.findViewById(R.id.textRouteName)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.textRouteLength)).getText());
        }
        return rows;
    }

    static void click(FileListActivity list, int position) {
        ((ListView) list.findViewById(R.id.listFiles)).performItemClick(null, position, 0);
    }

    /** Long-presses a row and picks an item of its context menu; returns the dialog it opens. */
    static AlertDialog contextItem(FileListActivity list, int position, int item) {
        ListView view = list.findViewById(R.id.listFiles);
        // populateItems creates the ListView's child views; getChildAt depends on them existing.
        shadowOf(view).populateItems();
        view.getChildAt(position).performLongClick();
        // The long press's menu is the latest AlertDialog, and clickOnItem picks an entry by
        // position. idle then runs what the pick posts, so the follow-up dialog exists.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        App.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks a row and hands the list's result back to the main screen. */
    void pick(FileListActivity list, int position) {
        click(list, position);
        // A row click ends the list with a result, so isFinishing must hold before the result is
        // read.
        assertTrue(list.isFinishing());
        // Delivers the result with the stored request, so MainActivity sees the request code it
        // used.
        shadowOf(main).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    /** Waits (up to 30 s on a busy machine) until the tasks started so far have run and handed their results to the main thread. */
    static void finishTasks() throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        // SERIAL_EXECUTOR runs one task at a time in order, so this marker runs only after every
        // task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        // Six waits of up to five seconds each give the 30 s limit, and nothing fails here if the
        // marker never runs.
        for (int i = 0; i < 6 && !done.get(); i++) {
            App.waitFor(done::get);
        }
        App.idle();
    }

    /** Whether one of the main screen's progress overlays is shown. */
    boolean overlayShown() {
        ViewGroup content = main.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // Only direct children of the content frame are checked; one counts when it holds
            // textProgressCount and is itself visible.
            if (child.findViewById(R.id.textProgressCount) != null && child.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void listsTracksAndSortsThem() throws Exception {
        track("01-Mar-2024 at 09.30", 12500);
        track("15-Feb-2024 at 18-05", 3000);
        track("Commute", 7000);
        // notes.txt has no .sum suffix and must not become a row.
        write(main.sumFolder + "notes.txt", "");
        // The modification times run against the names: the February track is newest and the March
        // one oldest, so date order differs from name order.
        new File(main.sumFolder + "15-Feb-2024 at 18-05.sum").setLastModified(3000000000000L);
        new File(main.sumFolder + "Commute.sum").setLastModified(2000000000000L);
        new File(main.sumFolder + "01-Mar-2024 at 09.30.sum").setLastModified(1000000000000L);

        FileListActivity list = open(R.id.buttonTracks);
        // Unsorted, rows come in ascending name order; sorting by name then gives descending
        // order, and sorting by date puts the newest .sum first.
        assertEquals(Arrays.asList("01-Mar-2024 at 09.30|12.5 km", "15-Feb-2024 at 18-05|3.0 km", "Commute|7.0 km"), rows(list));
        shadowOf(list).clickMenuItem(R.id.action_sort_by_name);
        assertEquals(Arrays.asList("Commute|7.0 km", "15-Feb-2024 at 18-05|3.0 km", "01-Mar-2024 at 09.30|12.5 km"), rows(list));
        shadowOf(list).clickMenuItem(R.id.action_sort_by_date);
        assertEquals(Arrays.asList("15-Feb-2024 at 18-05|3.0 km", "Commute|7.0 km", "01-Mar-2024 at 09.30|12.5 km"), rows(list));
    }

    @Test
    public void listsRoutesWithSubFoldersAndAParentRow() throws Exception {
        write(main.tcxFolder + "Coast.tcx", tcx());
        write(main.tcxFolder + "hills/Ridge.tcx", tcx());
        write(main.tcxFolder + "hills/steep/Wall.tcx", tcx());
        // The text file is not listed, so the top level shows only the hills folder and Coast.
        write(main.tcxFolder + "notes.txt", "");
        FileListActivity list = open(R.id.buttonTcx);
        // Folder rows read "/ name" with empty info and come before files, while file rows show
        // the route's date. A parent row appears only below the top folder.
        List<String> top = Arrays.asList("/ hills|", "Coast|01-Mar-2024");
        List<String> hills = Arrays.asList("/ [Parent Folder]|", "/ steep|", "Ridge|01-Mar-2024");
        assertEquals(top, rows(list));
        // Clicking a folder row enters it: position 0 is hills at the top, position 1 is steep
        // inside hills, and position 0 in a subfolder goes up one level.
        click(list, 0);
        assertEquals(hills, rows(list));
        click(list, 1);
        assertEquals(Arrays.asList("/ [Parent Folder]|", "Wall|01-Mar-2024"), rows(list));
        click(list, 0);
        assertEquals(hills, rows(list));
        click(list, 0);
        assertEquals(top, rows(list));

        write(main.rwgFolder + "Harbour Loop.rwg", rwg("Harbour Loop"));
        assertEquals(Arrays.asList("Harbour Loop|01-Mar-2024"), rows(open(R.id.buttonCached)));
    }

    @Test
    public void pickingATrackShowsItOnTheMapAndExportsItToKml() throws Exception {
        track("01-Mar-2024 at 09.30", 12500);
        File kml = new File(main.kmlFolder + "01-Mar-2024 at 09.30.kml");
        // Deleting the kml lets the later read prove that picking the track writes it again.
        kml.delete();
        pick(open(R.id.buttonTracks), 0);
        // Picking a track makes MainActivity start MapActivity and show a progress overlay that
        // stays until the tasks finish.
        Intent shown = shadowOf(main).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), shown.getComponent().getClassName());
        assertTrue(overlayShown());
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class, shown).setup();
        finishTasks();
        assertFalse(overlayShown());
        // One polyline holds the three written points, the middle one at 49.21.
        List<LatLng> line = map.get().map.polylines.get(0).getPoints();
        assertEquals(3, line.size());
        assertEquals(49.21, line.get(1).latitude, 1e-9);
        map.pause().stop().destroy();
        String text = new String(Files.readAllBytes(kml.toPath()));
        // Each point becomes lon, lat, elevation and 0 in gx:coord, followed by its time as
        // written in the gpx.
        assertTrue(text, text.contains("<gx:coord>-123.1 49.21 10.0 0</gx:coord><when>2024-03-01T09:31:00Z</when>"));
        assertTrue(text, text.endsWith("</kml>"));

        // A point without a time, on a device west of UTC: its time is filled in, in UTC.
        write(main.gpxFolder + "01-Mar-2024 at 09.30.gpx", "<gpx><trk><trkseg><trkpt lat=\"49.2\" lon=\"-123.1\"><time>2024-03-01T09:30:00Z</time></trkpt>"
                + "<trkpt lat=\"49.21\" lon=\"-123.1\"></trkpt><trkpt lat=\"49.22\" lon=\"-123.1\"><time>2024-03-01T09:32:00Z</time></trkpt></trkseg></trk></gpx>");
        TimeZone zone = TimeZone.getDefault();
        // Vancouver is west of UTC, so a time written in local time rather than UTC would fail the
        // check below. The default zone is restored in finally so later tests are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Vancouver"));
        try {
            pick(open(R.id.buttonTracks), 0);
            finishTasks();
        } finally {
            TimeZone.setDefault(zone);
        }
        text = new String(Files.readAllBytes(kml.toPath()));
        // The untimed middle point gets elevation 0.0 and 09:31, midway between 09:30 and 09:32,
        // written with milliseconds.
        assertTrue(text, text.contains("49.21 0.0 0</gx:coord><when>2024-03-01T09:31:00.000Z</when>"));
    }

    @Test
    public void renamingATrackRenamesItsGpxKmlAndSum() throws Exception {
        track("01-Mar-2024 at 09.30", 12500);
        FileListActivity list = open(R.id.buttonTracks);
        // Context item 0 of a track row opens the rename dialog with a text field.
        AlertDialog dialog = contextItem(list, 0, 0);
        ((EditText) shadowOf(dialog).getView()).setText("Lake ride");
        // The negative button cancels: the dialog closes and the gpx keeps its old name.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(new File(main.gpxFolder + "01-Mar-2024 at 09.30.gpx").isFile());

        dialog = contextItem(list, 0, 0);
        ((EditText) shadowOf(dialog).getView()).setText("Lake ride");
        // The positive button renames the gpx, kml and sum together, and the row then shows the
        // new name with the same distance.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (String path : new String[] {main.gpxFolder + "Lake ride.gpx", main.kmlFolder + "Lake ride.kml", main.sumFolder + "Lake ride.sum"}) {
            assertTrue(path, new File(path).isFile());
        }
        assertFalse(new File(main.gpxFolder + "01-Mar-2024 at 09.30.gpx").exists());
        assertEquals(Arrays.asList("Lake ride|12.5 km"), rows(list));

        // A name in a folder that does not exist fails: the files stay and the user is told.
        dialog = contextItem(list, 0, 0);
        ((EditText) shadowOf(dialog).getView()).setText("none/Lake ride");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The error dialog names the SUM file, and the row still reads Lake ride.
        assertEquals("Unable to Rename SUM File", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(Arrays.asList("Lake ride|12.5 km"), rows(list));
    }

    @Test
    public void deletingATrackOrARouteAsksFirst() throws Exception {
        track("01-Mar-2024 at 09.30", 12500);
        FileListActivity list = open(R.id.buttonTracks);
        // For tracks, context item 1 is delete, and it asks first with the track's name.
        AlertDialog dialog = contextItem(list, 0, 1);
        assertEquals("Delete 01-Mar-2024 at 09.30?", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(0, rows(list).size());
        for (String folder : new String[] {main.gpxFolder, main.kmlFolder, main.sumFolder}) {
            assertEquals(folder, 0, new File(folder).list().length);
        }

        File route = write(main.tcxFolder + "hills/Ridge.tcx", tcx());
        list = open(R.id.buttonTcx);
        // In route lists delete is context item 0; inside hills, position 1 is Ridge, below the
        // parent row.
        click(list, 0);
        contextItem(list, 1, 0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(route.exists());
        assertEquals(Arrays.asList("/ [Parent Folder]|"), rows(list));
        route = write(main.rwgFolder + "Loop.rwg", rwg("Harbour Loop"));
        // The cached file Loop.rwg is removed even though the route name in its JSON is Harbour
        // Loop.
        contextItem(open(R.id.buttonCached), 0, 0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(route.exists());
    }
}
