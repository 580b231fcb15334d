/*
 * Opens Settings from the main screen and sets each kind of preference the way a user does, by
 * tapping its row in the list and answering its dialog. It then checks the saved value and where
 * the app shows or speaks it. follow takes an activity's last start-for-result request, checks
 * which screen it names, builds that screen and records its controller, so tearDown can destroy
 * the screens newest first before App.close. request and screen keep the latest request and
 * screen, which helpPage and the tests use to go one screen deeper.
 */
package com.belsatec.biketracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppOpsManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Settings from the main screen's Settings button: each choice saved and taken up where the app uses it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    MainActivity main;
    /**
     * The latest request taken by follow, helpPage or exportedPoints.
     */
    ShadowActivity.IntentForResult request;
    Activity screen;
    /**
     * Every screen built by follow, in the order built, for tearDown.
     */
    List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        main = App.launch();
    }

    @After
    public void tearDown() {
        // Newest first, so each screen goes before the one that started it.
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
        App.close();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Brings up the screen the activity started last, checking which it is. */
    Activity follow(Class<? extends Activity> type, Activity from) {
        request = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), request.intent.getComponent().getClassName());
        screens.add(Robolectric.buildActivity(type, request.intent).setup());
        screen = screens.get(screens.size() - 1).get();
        return screen;
    }

    PreferenceFragment openSettings() {
        main.findViewById(R.id.buttonSettings).performClick();
        return fragmentOf(follow(PreferencesActivity.class, main));
    }

    /** Taps the row of the preference in the screen's list. */
    static void tap(PreferenceFragment f, String key) {
        ListView list = f.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compared by identity with the preference; the click opens its dialog or screen, and
            // idling lets that appear.
            if (list.getAdapter().getItem(i) == f.findPreference(key)) list.performItemClick(null, i, i);
        }
        App.idle();
    }

    static PreferenceFragment fragmentOf(Activity a) {
        return (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
    }

    static AlertDialog dialog() {
        // The newest dialog anywhere, so each helper acts on the one just opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
    }

    /**
     * Opens the edit dialog, replaces its text and confirms with OK, which saves it.
     */
    static void type(PreferenceFragment f, String key, String text) {
        tap(f, key);
        ((EditTextPreference) f.findPreference(key)).getEditText().setText(text);
        ok();
    }

    static void choose(PreferenceFragment f, String key, int index) {
        tap(f, key);
        // Picks an item by its position in the list dialog.
        shadowOf(dialog()).clickOnItem(index);
        App.idle();
    }

    String shown(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void unitsAreChosenAndLockedWhileRecording() {
        PreferenceFragment s = openSettings();
        assertTrue(s.findPreference("listUnits").isEnabled());
        // Index 1 stores "1", and the next fix shows the distance in miles.
        choose(s, "listUnits", 1);
        assertEquals("1", prefs().getString("listUnits", ""));
        App.fix(51.5, -0.1, 5, 1000);
        assertTrue(shown(R.id.textDistance), shown(R.id.textDistance).endsWith("miles"));
        main.findViewById(R.id.buttonStart).performClick();
        App.deliver();
        // Once recording has started, the units can no longer be changed.
        assertFalse(openSettings().findPreference("listUnits").isEnabled());
    }

    @Test
    public void startAndEndPhrasesAreShownAndSpoken() {
        PreferenceFragment s = openSettings();
        // An empty phrase shows its default in brackets as the summary.
        assertEquals("[Start Tracking]", s.findPreference("textStartPhrase").getSummary());
        type(s, "textStartPhrase", "Off we go");
        type(s, "textEndPhrase", "All done");
        assertEquals("Off we go", s.findPreference("textStartPhrase").getSummary());
        assertEquals("All done", s.findPreference("textEndPhrase").getSummary());
        main.findViewById(R.id.buttonStart).performClick();
        App.deliver();
        assertTrue(App.spoken().toString(), App.spoken().contains("Off we go"));
        // Emptying the phrase brings back the bracketed default, which is then spoken when the
        // second Start press ends tracking.
        type(s, "textEndPhrase", "");
        assertEquals("[Tracking Terminated]", s.findPreference("textEndPhrase").getSummary());
        main.findViewById(R.id.buttonStart).performClick();
        App.deliver();
        assertTrue(App.spoken().toString(), App.spoken().contains("Tracking Terminated"));
    }

    @Test
    public void mapColoursArePickedWithSeekBarsAndTheMapOpensOnTheDefaultType() {
        PreferenceFragment s = openSettings();
        choose(s, "listDefaultMap", 1); // Satellite
        tap(s, "colorMapSatellite");
        int[] bars = {R.id.seekBarRed, R.id.seekBarGreen, R.id.seekBarBlue};
        // Bars set to 0x30, 0x60 and 0x90 give the opaque colour 0xFF306090 in the preview box.
        for (int i = 0; i < 3; i++) ((SeekBar) dialog().findViewById(bars[i])).setProgress(0x30 * (i + 1));
        assertEquals(0xFF306090, ((ColorDrawable) dialog().findViewById(R.id.textColorBox).getBackground()).getColor());
        ok();
        assertEquals(0xFF306090, prefs().getInt("colorMapSatellite", 0));
        main.findViewById(R.id.buttonStart).performClick();
        App.deliver();
        main.findViewById(R.id.buttonMap).performClick();
        MapActivity map = (MapActivity) follow(MapActivity.class, main);
        App.fix(51.5, -0.1, 5, 1000);
        // Two fixes 4 s apart while recording draw a line in the chosen colour; map type 2 is the
        // Maps satellite type.
        App.fix(51.501, -0.1, 5, 5000);
        assertEquals(2, map.map.mapType);
        assertEquals(0xFF306090, map.map.polylines.get(map.map.polylines.size() - 1).color);
    }

    /** Picks the track in the track list as the user does, and counts the points of the KML it exports. */
    int exportedPoints() throws Exception {
        File kml = new File(main.kmlFolder + "ride.kml");
        // Removed first, so the wait below can't pass on an older export.
        kml.delete();
        main.findViewById(R.id.buttonTracks).performClick();
        request = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("name", "ride").putExtra("extension", "sum"));
        // The export is written in the background, so the test waits until the file ends with its
        // closing tag.
        App.waitFor(() -> kml.exists() && read(kml).endsWith("</kml>"));
        // Splitting on the tag gives one more piece than there are points.
        return read(kml).split("<gx:coord>").length - 1;
    }

    static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()));
        } catch (IOException ex) {
            // An unreadable file counts as empty, so the wait keeps polling.
            return "";
        }
    }

    @Test
    public void kmlSmoothingAndPassesShapeTheExportedTrack() throws Exception {
        // A small zig-zag: 10 degrees drops some of its turns, two more passes drop more, 45 degrees keeps all 16.
        StringBuilder gpx = new StringBuilder("<gpx><trk><trkseg>");
        for (int i = 0; i < 16; i++) {
            // Each point lies 0.001 degrees north of the last and is shifted east by 0, 2 or 1
            // ten-thousandths in turn (2i mod 3), with a minute between points.
            gpx.append(String.format(Locale.US, "<trkpt lat=\"%.4f\" lon=\"%.4f\"><time>2024-05-01T10:%02d:00Z</time></trkpt>",
                    51.5 + i * 0.001, -0.1 + (2 * i % 3) * 0.0001, i));
        }
        Files.write(new File(main.gpxFolder + "ride.gpx").toPath(), gpx.append("</trkseg></trk></gpx>").toString().getBytes());
        // The default settings drop 4 of the 16 points.
        assertEquals(12, exportedPoints());
        PreferenceFragment s = openSettings();
        choose(s, "listPasses", 2);
        assertEquals(6, exportedPoints());
        choose(s, "listSmoothing", 5);
        assertEquals(16, exportedPoints());
    }

    /** The help page the screen's Help asked MainActivity to open. */
    String helpPage(Activity from) {
        // Help asks MainActivity to open the page, so the request is read from MainActivity's
        // shadow.
        shadowOf(from).clickMenuItem(R.id.action_help);
        request = shadowOf(main).getNextStartedActivityForResult();
        return request.intent.getStringExtra("page");
    }

    @Test
    public void routeTweaksAreFilledAtStartAndResetOnlyAfterConfirmation() {
        PreferenceFragment s = openSettings();
        tap(s, "prefRWGTweaks");
        PreferenceFragment t = fragmentOf(follow(TweakActivity.class, screen));
        EditTextPreference ahead = (EditTextPreference) t.findPreference("textTweakAhead");
        // The tweak screen starts filled with the default values.
        assertEquals("straight ahead", ahead.getText());
        type(t, "textTweakAhead", "onward");
        type(t, "textTweakComingUp", "300");
        tap(t, "prefTweakReset");
        assertEquals("Reset to Default", shadowOf(dialog()).getTitle());
        // Cancel leaves the edited values alone.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("onward", prefs().getString("textTweakAhead", ""));
        tap(t, "prefTweakReset");
        // OK puts both edited values back to their defaults.
        ok();
        assertEquals("straight ahead", ahead.getText());
        assertEquals("150", prefs().getString("textTweakComingUp", ""));
        assertEquals("TBTTweaks.htm", helpPage(screen));
    }

    @Test
    public void quietAppsAskForUsageAccessThenKeepTheTickedApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo radio = new PackageInfo();
        radio.packageName = "com.example.radio";
        radio.applicationInfo = new ApplicationInfo();
        radio.applicationInfo.packageName = radio.packageName;
        radio.applicationInfo.nonLocalizedLabel = "Radio";
        shadowOf(app.getPackageManager()).installPackage(radio);
        ShadowAppOpsManager ops = shadowOf(app.getSystemService(AppOpsManager.class));
        int uid = app.getApplicationInfo().uid;
        // With usage access denied, tapping Quiet Apps asks for that access first.
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        PreferenceFragment s = openSettings();
        tap(s, "prefQuietApps");
        assertEquals("Access Required", shadowOf(dialog()).getTitle());
        ok();
        ShadowActivity.IntentForResult grant = shadowOf(screen).getNextStartedActivityForResult();
        // OK sends the user to the system's usage access settings.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, grant.intent.getAction());
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Access is granted while the user is away; on return, Settings moves on to the app list.
        shadowOf(screen).receiveResult(grant.intent, Activity.RESULT_CANCELED, null);
        Activity settings = screen;
        Activity quiet = follow(QuietAppsActivity.class, settings);
        assertEquals("Select Quiet Apps", quiet.getTitle());
        ListView list = quiet.findViewById(R.id.listQuietApps);
        // The app list fills after the screen opens, so the test waits for more than one row.
        App.waitFor(() -> list.getCount() > 1);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are built from the adapter, so apps outside the visible area are reached too.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.textAppName)).getText().equals("Radio")) row.findViewById(R.id.checkIgnore).performClick();
        }
        assertEquals("QuietApps.htm", helpPage(quiet));
        quiet.onBackPressed();
        // Back saves the ticked packages under the key quiteApps.
        assertEquals(Collections.singleton("com.example.radio"), prefs().getStringSet("quiteApps", null));
        tap(s, "prefQuietApps");
        // With access now granted, the next tap goes straight to the app list.
        follow(QuietAppsActivity.class, settings);
    }

    @Test
    public void helpOpensItsInstalledPageAndBackStaysInsideTheHelpUntilItsStart() {
        openSettings();
        assertEquals("Settings.htm", helpPage(screen));
        WebViewActivity help = (WebViewActivity) Robolectric.buildActivity(WebViewActivity.class, request.intent).setup().get();
        WebView web = help.findViewById(R.id.webView);
        String page = "file://" + AppPaths.trackerDir + "Settings.htm";
        // The page is loaded from the copy installed in trackerDir.
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertTrue(read(new File(AppPaths.trackerDir + "Settings.htm")).contains("<h1>Settings</h1>"));
        // Two pages in the history: Settings, then QuietApps.
        shadowOf(web).pushEntryToHistory(page);
        shadowOf(web).pushEntryToHistory("file://" + AppPaths.trackerDir + "QuietApps.htm");
        // While there is history, Back goes to the previous page without closing the help; at the
        // start of the history it closes the help.
        help.onBackPressed();
        assertEquals(page, web.getUrl());
        assertFalse(help.isFinishing());
        help.onBackPressed();
        assertTrue(help.isFinishing());
    }

    @Test
    public void aboutShowsTheVersion() {
        main.findViewById(R.id.buttonAbout).performClick();
        Activity about = follow(AboutActivity.class, main);
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.textVersion)).getText().toString());
    }
}
