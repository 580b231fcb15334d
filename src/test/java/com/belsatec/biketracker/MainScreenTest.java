/*
 * Drives the main screen through Robolectric and checks what its actions leave behind: folders and
 * files, shared preferences, SharedState, location listeners, permission requests and the intents
 * it starts. The helpers text, click, dialog, clickDialog and nextScreen all read the field
 * activity, so a test must set it before using any of them. Both click helpers call App.deliver
 * straight after the click, before any assertion reads the outcome. tearDown calls App.close after
 * every test.
 */
package com.belsatec.biketracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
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
import java.util.List;


/**
 * The main screen's jobs, each started from the launched app: its buttons, dialogs, the screens it
 * opens and what the service shows on it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The screen under test, assigned by each test; until then every helper below throws
     * NullPointerException.
     */
    MainActivity activity;

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so whatever App.close resets does not carry
        // into the next test.
        App.close();
    }

    static SharedPreferences prefs() {
        // The default preferences file, so values written here before App.launch are present when
        // the app starts.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    String text(int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        App.deliver();
    }

    AlertDialog dialog() {
        // The AlertDialog created most recently; if the last action opened none, this returns an
        // earlier dialog.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    void clickDialog(int button) {
        dialog().getButton(button).performClick();
        App.deliver();
    }

    Intent nextScreen() {
        // Takes the next intent off the shadow's queue, so each started screen can be read only
        // once.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startPreparesFoldersHelpCredentialsTweaksAndGps() {
        // lastCurrentTime is set to now so the stored state counts as recent, which the Resume
        // assertion below relies on.
        prefs().edit().putString("textRWGEmail", "rider@example.com").putString("textRWGPassword", "secret")
                .putString("textTweakLeft", "on the left").putLong("lastCurrentTime", System.currentTimeMillis()).commit();
        activity = App.launch();
        // Each folder must end in a slash, because file paths are formed by appending a name to
        // it.
        for (String folder : new String[] {activity.gpxFolder, activity.kmlFolder, activity.sumFolder,
                activity.rwgFolder, activity.tcxFolder}) {
            assertTrue(folder, folder.endsWith("/") && new File(folder).isDirectory());
        }
        assertTrue(new File(AppPaths.trackerDir + "RideWithGPS.htm").isFile());
        assertEquals("rider@example.com", SharedState.email);
        assertEquals("secret", SharedState.password);
        // textTweakAhead was never written, so its value shows that a default is filled in while
        // the user's textTweakLeft is kept.
        assertEquals("straight ahead", prefs().getString("textTweakAhead", ""));
        assertEquals("on the left", prefs().getString("textTweakLeft", ""));
        // Init made the service call restoreState: a recent fix offers the previous track.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonResume).getVisibility());
        assertEquals("Profile: " + TrackerService.getInstance().settings.getSelectedName(), text(R.id.textProfile));
        LocationManager lm = activity.getSystemService(LocationManager.class);
        // A non-empty listener list shows that location updates were requested during launch.
        assertFalse(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void helpOpensTheRideWithGpsPageAndTheGuideLink() {
        activity = App.launch();
        click(R.id.buttonHelp);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // The positive button starts the page for a result; the request code and the page extra
        // are both checked.
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1352, page.requestCode);
        assertEquals("RideWithGPS.htm", page.intent.getStringExtra("page"));
        // A second Help dialog is opened to reach its negative button.
        click(R.id.buttonHelp);
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("http://help.example/guide", nextScreen().getStringExtra("page"));
    }

    @Test
    public void permissionPromptsAskAndGpsStartsOnceGranted() {
        // Built here instead of through App.launch; App.main is assigned so later App calls and
        // App.close see this activity.
        App.main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = App.main.get();
        ShadowActivity shadow = shadowOf(activity);
        // Drains every service start queued during setup, so the null check further down concerns
        // only what follows the permission results.
        while (shadow.getNextStartedService() != null) { }
        List<Dialog> shown = ShadowAlertDialog.getShownDialogs();
        // Two prompts, one per permission: the first leads to request code 1 for storage, the
        // second to code 2 for fine location.
        assertEquals(2, shown.size());
        ((AlertDialog) shown.get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);
        // Robolectric does not answer permission requests itself, so the grant is passed to the
        // activity by hand; with storage granted the folders exist.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(new File(activity.gpxFolder).isDirectory());
        ((AlertDialog) shown.get(1)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denied location grant starts no service.
        assertNull(shadow.getNextStartedService());
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Granting it starts the service with a GPS extra, and the dialog that follows requests
        // code 3.
        assertTrue(shadow.getNextStartedService().hasExtra("GPS"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(3, shadow.getLastRequestedPermission().requestCode);
    }
}
