/*
 * Drives the RideWithGPS features from MainActivity against an RwgServer on a loopback port. setUp
 * builds that server from a temporary account file and a folder of route files, and points the
 * Settings at it. Each test calls launch, which stores the password, starts the app and waits for
 * its background login, then uses openRoutes and rows to reach and read the route list.
 * waitForTasks is the sync point after any click that starts background work: it drains the
 * AsyncTask serial executor and runs the posted results. The static login fields in SharedState
 * are cleared in setUp, and tearDown closes the app before stopping the server.
 */
package com.belsatec.biketracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import rwg.RwgServer;

/**
 * RideWithGPS from the main screen, against the stand-in server on loopback: the login with the
 * Settings account, the route list, and a picked route downloaded, cached and ridden.
 */
@RunWith(RobolectricTestRunner.class)
public class RideWithGpsTest {
    /**
     * A fresh folder for each test, removed after it, so account and route files never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    RwgServer server;
    /**
     * Kept from openRoutes so a test can hand the route list's result back to MainActivity, or
     * build the list again from the same request.
     */
    Intent routesIntent;

    @Before
    public void setUp() throws Exception {
        // SharedState is static and outlives a test, so the login values are reset here; the
        // wrong-password test relies on these empty values staying put.
        SharedState.authToken = "";
        SharedState.userId = 0;
        File account = tmp.newFile("account.txt");
        // One line with the address and the password; the first test rewrites it to change which
        // address logs in.
        Files.writeString(account.toPath(), "me@test.org open sesame\n");
        File routes = tmp.newFolder("routes");
        // Each file holds the route name on its first line and its points after it. Harbour Loop
        // gets the later modification time, so it leads when sorted by date, and its second point
        // carries the note that the download test finds in the cache.
        route(routes, 1, "Harbour Loop\n49.2 -123.1 10\n49.2045 -123.1 12 Turn right onto Main St\n49.2045 -123.093 11\n", 1600000000000L);
        route(routes, 2, "Alpine Climb\n49.3 -123.2 10\n49.31 -123.2 90\n", 1450000000000L);
        // Port 0 lets start() take a free port, which it returns for the server URL below.
        server = new RwgServer(0, account, routes);
        // commit writes synchronously, so the app launched later reads these values.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("textRWGServer", "http://127.0.0.1:" + server.start() + "/")
                .putString("textRWGEmail", "me@test.org").commit();
    }

    @After
    public void tearDown() {
        App.close();
        server.stop();
    }

    static void route(File folder, int id, String text, long modified) throws Exception {
        File f = new File(folder, id + ".txt");
        Files.writeString(f.toPath(), text);
        // Set after writing, since writing the file updates its modification time.
        f.setLastModified(modified);
    }

    /**
     * Launches the app with this RideWithGPS password in Settings and waits for the login. The data
     * folders stay the same for the whole run, so cached routes of earlier tests are removed.
     */
    static MainActivity launch(String password) throws Exception {
        // Stored before App.launch so the login that launch starts uses this password.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("textRWGPassword", password).commit();
        MainActivity main = App.launch();
        waitForTasks();
        // rwgFolder is used as a path prefix. This assumes the folder exists once the app has
        // launched, since listFiles gives null for a missing folder.
        for (File f : new File(main.rwgFolder).listFiles()) f.delete();
        return main;
    }

    /**
     * Waits for the AsyncTasks started so far (they run one after another), then runs their results
     * on the main thread; twice, as a fetched route's result starts its loader.
     */
    static void waitForTasks() throws Exception {
        for (int pass = 0; pass < 2; pass++) {
            CountDownLatch done = new CountDownLatch(1);
            // The serial executor runs its tasks in order, so this countdown runs only after every
            // task queued before it has finished.
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            // A timeout returns false without failing; a stuck task then shows up in the
            // assertions that follow.
            done.await(30, TimeUnit.SECONDS);
            // Results of finished tasks are posted to the main looper, so they run only here.
            App.idle();
        }
    }

    /** Opens the route list from the main screen's RideWithGPS button and waits for its rows. */
    RWGRoutesActivity openRoutes(MainActivity main) throws Exception {
        main.findViewById(R.id.buttonRwg).performClick();
        // The click only records the request; the test builds the screen from that intent as the
        // system would have.
        routesIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        RWGRoutesActivity routes = Robolectric.buildActivity(RWGRoutesActivity.class, routesIntent).setup().get();
        waitForTasks();
        return routes;
    }

    /** The rows the list shows: "name length", with "*" after the name when the cached mark shows. */
    static List<String> rows(RWGRoutesActivity routes) {
        // Idling first lets the adapter lay out its rows; only rows attached to the ListView are
        // counted.
        App.idle();
        ListView list = routes.findViewById(R.id.listFiles);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A cached Alpine Climb of 1.1 km reads as "Alpine Climb* 1.1 km".
            rows.add(((TextView) row.findViewById(R.id.textRouteName)).getText()
                    + (row.findViewById(R.id.imageCached).getVisibility() == View.VISIBLE ? "*" : "")
                    + " " + ((TextView) row.findViewById(R.id.textRouteLength)).getText());
        }
        return rows;
    }

    @Test
    public void wrongPasswordStoresNothingUntilSettingsChangeIt() throws Exception {
        // The trailing "!" makes the password differ from the one in the account file, so the
        // login fails and stores nothing.
        MainActivity main = launch("open sesame!");
        assertEquals("", SharedState.authToken);
        assertEquals(0, SharedState.userId);
        assertEquals(Arrays.asList(), rows(openRoutes(main)));

        main.findViewById(R.id.buttonSettings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        EditTextPreference password = (EditTextPreference) fragment.findPreference("textRWGPassword");
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compared by identity to find the password row's position; clicking that row opens
            // the edit dialog.
            if (list.getAdapter().getItem(i) == password) list.performItemClick(null, i, 0);
        }
        password.getEditText().setText("open sesame");
        ((AlertDialog) password.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        // Settings is finished and its result given to MainActivity as the framework would on
        // return; that result starts a new login, which waitForTasks then waits for.
        settings.finish();
        shadowOf(main).receiveResult(intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        waitForTasks();
        assertEquals(server.authToken(), SharedState.authToken);
        assertEquals(server.userId(), SharedState.userId);

        // An address with an "&" in it reaches the server whole.
        Files.writeString(new File(tmp.getRoot(), "account.txt").toPath(), "tom&jerry@test.org open sesame\n");
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("textRWGEmail", "tom&jerry@test.org").commit();
        // Cleared so the assertion below can only pass on a fresh login with the new address.
        SharedState.authToken = "";
        // The first app is closed before launching again; launch also empties the route cache.
        App.close();
        launch("open sesame");
        assertEquals(server.authToken(), SharedState.authToken);
    }

    @Test
    public void routeListSortsMarksCachedDeletesAndHelps() throws Exception {
        MainActivity main = launch("open sesame");
        // A file named after the route in rwgFolder is enough for its row to show the cached mark.
        Files.writeString(new File(main.rwgFolder + "Alpine Climb.rwg").toPath(), "1112.0\r\n{}\r\n");
        RWGRoutesActivity routes = openRoutes(main);
        // By name is the order before any sort is picked.
        assertEquals(Arrays.asList("Alpine Climb* 1.1 km", "Harbour Loop 1.0 km"), rows(routes));

        // Sorting by date puts the newer Harbour Loop first and saves choice 1 under routeSort;
        // sorting by name then restores the first order.
        shadowOf(routes).clickMenuItem(R.id.action_sort_by_date);
        assertEquals(Arrays.asList("Harbour Loop 1.0 km", "Alpine Climb* 1.1 km"), rows(routes));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(routes).getInt("routeSort", 0));
        shadowOf(routes).clickMenuItem(R.id.action_sort_by_name);
        assertEquals(Arrays.asList("Alpine Climb* 1.1 km", "Harbour Loop 1.0 km"), rows(routes));

        ListView list = routes.findViewById(R.id.listFiles);
        list.getChildAt(0).performLongClick();
        // Item 1 of the long-press menu deletes the cached copy: the file goes and the mark goes
        // with it, while the route stays listed.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 0);
        assertFalse(new File(main.rwgFolder + "Alpine Climb.rwg").exists());
        assertEquals("Alpine Climb 1.1 km", rows(routes).get(0));

        shadowOf(routes).clickMenuItem(R.id.action_help);
        // The Help request is read from MainActivity's shadow, where the start of WebViewActivity
        // is recorded.
        Intent help = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("RWGRoutes.htm", help.getStringExtra("page"));
        assertTrue(new File(AppPaths.trackerDir + "RWGRoutes.htm").isFile());

        // A name with a "*" in it is read back whole when the list is rebuilt, as on a rotation.
        route(new File(tmp.getRoot(), "routes"), 3, "Loop * 2\n49.2 -123.1 10\n49.2045 -123.1 12\n", 1500000000000L);
        // The third route is added on the server side after the list first loaded. Its two points
        // lie 0.0045 degrees of latitude apart, about 500 m, which is shown as 0.5 km.
        ActivityController<RWGRoutesActivity> again = Robolectric.buildActivity(RWGRoutesActivity.class, routesIntent).setup();
        waitForTasks();
        again.recreate();
        // Sorted by name, the new route is the third row, after Alpine Climb and Harbour Loop.
        assertEquals("Loop * 2 0.5 km", rows(again.get()).get(2));
        waitForTasks();
    }

    @Test
    public void pickedRouteIsDownloadedCachedAndGuided() throws Exception {
        MainActivity main = launch("open sesame");
        RWGRoutesActivity routes = openRoutes(main);
        ListView list = routes.findViewById(R.id.listFiles);
        // In name order, row 1 is Harbour Loop; tapping it closes the list with a result.
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertTrue(routes.isFinishing());
        shadowOf(main).receiveResult(routesIntent, Activity.RESULT_OK, shadowOf(routes).getResultIntent());
        waitForTasks();
        // The cache file is named after the route; its second line holds the downloaded route,
        // notes included.
        List<String> cached = Files.readAllLines(new File(main.rwgFolder + "Harbour Loop.rwg").toPath());
        assertTrue(cached.get(1).contains("Turn right onto Main St"));

        main.findViewById(R.id.buttonStart).performClick();
        App.deliver();
        // A fix on the first point with accuracy 5. The second point is 0.0045 degrees north of
        // it, about 500 m, which gives the first instruction.
        App.fix(49.2, -123.1, 5, 1000);
        assertEquals(Arrays.asList("Start Tracking", "You are beginning on the course, 0 meters from the starting point.",
                "Ride 500 meters to the North"), App.spoken());
    }
}
