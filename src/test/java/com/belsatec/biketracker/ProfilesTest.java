/*
 * Walks the preference-based editors as a stack of Robolectric controllers. open builds the
 * activity the last click started and pushes it, pausing the one below; back pops a finished
 * screen, passes its result to the screen below or to main, and restarts that screen. Helpers
 * reach preferences through the top screen's PreferenceFragment, lists through ListActivityBase
 * and dialogs through the latest AlertDialog, each action ending with App.idle. Tests check the
 * rows, dialog texts, what App.spoken recorded and the string sets saved in shared preferences,
 * whose entries join fields with a tilde.
 */
package com.belsatec.biketracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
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

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The profile and spoken-feedback editors as a user reaches them: Settings, Profiles, the profile
 * editor, its spoken items and the item editor; the ride-end feedback from Settings; the main
 * screen's Profile button.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    /**
     * Open screens, top first; tearDown destroys any still open, top down.
     */
    final ArrayDeque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * The default preferences file, where profiles are saved as string sets.
     */
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * The main screen; a result from the bottom of the stack goes to it.
     */
    MainActivity main;

    @Before
    public void setUp() {
        // The editors' shared statics outlive a test.
        PreferenceEditorActivity.skipPrompt = false;
        PreferenceEditorActivity.pendingIndex = -1;
    }

    @After
    public void tearDown() {
        while (!screens.isEmpty()) screens.pop().pause().stop().destroy();
        App.close();
    }

    /** Builds the screen started last, stopping the one below as Android does. */
    <T extends Activity> T open(Class<T> cls) {
        // Fails unless the next started intent names cls, so a click that opened a different
        // screen is caught here.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // Only paused and stopped, not destroyed, so back can restart it later.
        if (!screens.isEmpty()) screens.peek().pause().stop();
        // Built from the started intent, so its extras reach the new screen.
        screens.push(Robolectric.buildActivity(cls, i).setup());
        App.idle();
        return cls.cast(top());
    }

    /** The top screen has finished: its result goes to the screen below, which comes back. */
    void back() {
        ActivityController<? extends Activity> c = screens.pop();
        Activity a = c.get();
        // back may be called only after the screen finished itself, for example through Accept or
        // a save dialog.
        assertTrue(a.isFinishing());
        c.pause().stop().destroy();
        if (!screens.isEmpty()) {
            // The result is delivered against the finished screen's own intent, with the code and
            // data it set.
            shadowOf(top()).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            screens.peek().restart().resume();
        } else {
            // The bottom screen finished, so main gets the result and nothing is restarted.
            shadowOf(main).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        }
        App.idle();
    }

    Activity top() {
        return screens.peek().get();
    }

    /** Starts the app and opens Settings from the main screen. */
    void settings() {
        main = App.launch();
        main.findViewById(R.id.buttonSettings).performClick();
        open(PreferencesActivity.class);
    }

    /** The main screen's Settings button, then Profiles. */
    void profiles() {
        settings();
        click("prefProfiles");
        open(ProfileActivity.class);
    }

    Preference pref(String key) {
        // Each screen places its fragment in android.R.id.content; returns null when the key is
        // absent, as for listSpokenFrequency in the ride-end editor.
        return ((PreferenceFragment) top().getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
    }

    void click(String key) {
        // Clicking a list or text preference opens its dialog, which set then answers.
        pref(key).performClick(((PreferenceFragment) top().getFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen());
        App.idle();
    }

    /** Picks a list entry by its value, or types a text, in the preference's dialog. */
    void set(String key, String value) {
        Preference p = pref(key);
        click(key);
        if (p instanceof ListPreference) {
            // findIndexOfValue maps the stored value, not the shown entry, to a row, and gives -1
            // for an unknown value.
            shadowOf(dialog()).clickOnItem(((ListPreference) p).findIndexOfValue(value));
            App.idle();
        } else {
            ((EditTextPreference) p).getEditText().setText(value);
            button(AlertDialog.BUTTON_POSITIVE);
        }
    }

    AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    void button(int which) {
        dialog().getButton(which).performClick();
        App.idle();
    }

    void menu(int id) {
        shadowOf(top()).clickMenuItem(id);
        App.idle();
    }

    ListView list() {
        ListView l = ((ListActivityBase) top()).listView;
        // A fixed 480 by 800 layout gives the list child views, which getChildAt and the drags
        // need.
        l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        l.layout(0, 0, 480, 800);
        return l;
    }

    void tap(int row) {
        // No view and id 0: only the position matters to the click listener.
        list().performItemClick(null, row, 0);
        App.idle();
    }

    /** Long-presses a row and picks an item of its context menu. */
    void rowMenu(int row, int id) {
        ListView l = list();
        // Long-presses the row, then menu picks the item from the context menu that opened.
        l.showContextMenuForChild(l.getChildAt(row));
        menu(id);
    }

    /** The first column of each row. */
    String rows() {
        List<String> r = new ArrayList<>();
        // Each row is a list of columns; the first holds the name shown.
        for (ArrayList<String> row : ((ListActivityBase) top()).items) r.add(row.get(0));
        return r.toString();
    }

    void help(String page) {
        menu(R.id.action_help);
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(page, i.getStringExtra("page"));
    }

    /** What a test lap menu item has the service say. */
    List<String> lap(int id) {
        // Phrases spoken before the action are skipped by starting at n; the copy keeps later
        // speech out of the returned list.
        int n = App.spoken().size();
        menu(id);
        return new ArrayList<>(App.spoken().subList(n, App.spoken().size()));
    }

    /** The Accept action, which shows only once there is something to save. */
    void accept() {
        // Fails if Accept is hidden, so a test notices when nothing was counted as a change.
        assertTrue(shadowOf(top()).getOptionsMenu().findItem(R.id.action_accept).isVisible());
        menu(R.id.action_accept);
    }

    @Test
    public void profileListAddsEditsDuplicatesDeletesAndSetsCurrent() {
        profiles();
        help("ProfilesEditor.htm");
        // Row 0 is the first-run profile, which the edit below renames.
        tap(0);
        open(ProfilePreferencesActivity.class);
        set("textProfileName", "Road");
        accept();
        button(AlertDialog.BUTTON_NEGATIVE); // Save & Back
        back();
        // The first-run profile is replaced, not copied.
        assertEquals("[Road]", rows());
        rowMenu(0, R.id.action_duplicate);
        open(ProfilePreferencesActivity.class);
        accept(); // a copy can be saved unchanged
        button(AlertDialog.BUTTON_NEGATIVE);
        back();
        menu(R.id.action_add);
        open(ProfilePreferencesActivity.class);
        set("textProfileName", "Hills");
        accept();
        button(AlertDialog.BUTTON_NEGATIVE);
        back();
        assertEquals("[Hills, Road, Road - Copy]", rows());
        rowMenu(0, R.id.action_set_current); // saved at once
        // Default~true marks the current profile; Set Current writes it at once, before the list
        // is saved.
        assertTrue(prefs.getStringSet("Profile-Hills", null).contains("Default~true"));
        rowMenu(2, R.id.action_delete);
        assertEquals("Delete \"Road - Copy\"", shadowOf(dialog()).getTitle());
        // The delete changes only the list on screen; back then asks to save, and Yes writes the
        // remaining names.
        button(AlertDialog.BUTTON_POSITIVE);
        top().onBackPressed();
        assertEquals("Save changes to Profiles?", message());
        button(AlertDialog.BUTTON_POSITIVE);
        back();
        assertEquals(new HashSet<>(Arrays.asList("Hills", "Road")), prefs.getStringSet("ProfileNames", null));
        // Road lost its Default flag once Hills became current.
        assertFalse(prefs.getStringSet("Profile-Road", null).contains("Default~true"));
        // Leaving Settings returns to main, which shows the new current profile.
        top().onBackPressed();
        back();
        assertEquals("Profile: Hills", ((TextView) main.findViewById(R.id.textProfile)).getText().toString());
    }

    @Test
    public void profileEditorSavesEachOption() {
        profiles();
        menu(R.id.action_add);
        open(ProfilePreferencesActivity.class);
        help("ProfileEditor.htm");
        set("textProfileName", " ");
        accept();
        assertEquals("You Must Provide a Name", message());
        set("textProfileName", "cycling");
        accept();
        assertEquals("Profile \"cycling\" already used", message());
        set("textProfileName", "Commute");
        set("listProfileMinimumSpeed", "12");
        set("listProfileUnits", "2");
        set("listProfileType", "1"); // by distance: the interval becomes a distance in the profile's units
        // With profile units 2 and type 1, the interval summary reads in miles.
        assertEquals("1 mile", pref("listProfileDefault").getSummary());
        set("listProfileDefault", "8");
        set("listProfileDoubleTapPass", "2");
        assertEquals("2 miles", pref("listProfileDefault").getSummary());
        set("listProfileReminders", "1");
        click("checkProfileLostGPS");
        accept();
        button(AlertDialog.BUTTON_POSITIVE); // Save & Exit closes the list as well
        back();
        back();
        // One Key~value entry per option; options left untouched are saved too, such as
        // DoubleTapSecondary~false.
        assertEquals(new HashSet<>(Arrays.asList("Name~Commute", "Default~false", "MinimumSpeed~12", "Type~1", "Value~8",
                "DoubleTapPass~2", "DoubleTapSecondary~false", "SpeakLostGPS~true", "UnitsOfMeasure~2", "SuppressReminders~1")),
                prefs.getStringSet("Profile-Commute", null));
    }

    @Test
    public void spokenItemListAddsDeletesReordersAndTests() {
        profiles();
        tap(0);
        open(ProfilePreferencesActivity.class);
        set("listProfileUnits", "1"); // the test laps speak in the profile's units
        click("prefProfileFeedback");
        // Opening the spoken items from a profile shows that profile's items, not the ride-end
        // ones.
        open(FeedbackActivity.class);
        help("FeedbackEditor.htm");
        // The four items a new profile starts with.
        assertEquals("[Current Time, Distance, Total Time, Stopped Time]", rows());
        // With profile units 1 the test lap speaks the distance in miles.
        assertTrue(lap(R.id.action_test).contains("Distance is 3.43 miles"));
        // Drag Distance by its right-hand handle above Current Time.
        ListView l = list();
        View r0 = l.getChildAt(0), r1 = l.getChildAt(1);
        // x 475 lies at the right edge of the 480-wide list, where the drag handle is; y is 2 px
        // inside the row.
        l.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 475, r1.getTop() + 2, 0));
        l.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 475, r0.getTop() + 2, 0));
        l.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 475, r0.getTop() + 2, 0));
        App.idle();
        // With the list scrolled down two rows, drag Stopped Time above Total Time, and back.
        int h = r0.getHeight() * 2;
        for (String order : new String[] {"Stopped Time, Total Time", "Total Time, Stopped Time"}) {
            for (int pass = 0; pass < 2; pass++) {
                l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
                l.layout(0, 0, 480, h);
                l.setSelection(2);
            }
            l.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 475, l.getChildAt(1).getTop() + 2, 0));
            l.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 475, l.getChildAt(0).getTop() + 2, 0));
            l.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 475, l.getChildAt(0).getTop() + 2, 0));
            App.idle();
            assertEquals("[Distance, Current Time, " + order + "]", rows());
        }
        // Row 3 is Stopped Time after the drag back.
        rowMenu(3, R.id.action_delete);
        assertEquals("Delete \"Stopped Time\"", shadowOf(dialog()).getTitle());
        button(AlertDialog.BUTTON_POSITIVE);
        menu(R.id.action_add);
        open(SpokenPreferencesActivity.class);
        set("listSpokenType", "12");
        accept();
        back();
        assertEquals("[Distance, Current Time, Total Time, Overall Maximum Speed]", rows());
        assertTrue(lap(R.id.action_test).contains("Maximum Speed was 24.2 miles per hour"));
        // Accept saves the items into the profile editor, whose own Accept follows.
        accept();
        back();
        accept();
        button(AlertDialog.BUTTON_POSITIVE); // Save & Exit closes the profile list as well
        back();
        back();
        // Only some entries are checked with containsAll, so other items saved in the profile do
        // not matter here.
        assertTrue(prefs.getStringSet("Profile-Cycling", null).containsAll(Arrays.asList("UnitsOfMeasure~1", "Profile~4~Distance is %~0~0~0~~0",
                "Profile~1~Current time is %~0~0~1~~0", "Profile~12~Maximum Speed was %~0~1~3~~0")));
    }

    @Test
    public void itemEditorChecksAndSpeaksItsPhrases() {
        profiles();
        tap(0);
        open(ProfilePreferencesActivity.class);
        click("prefProfileFeedback");
        open(FeedbackActivity.class);
        menu(R.id.action_add);
        open(SpokenPreferencesActivity.class);
        help("SpokenEditor.htm");
        set("textSpokenPhrase", "Moving time was %");
        accept();
        // No type is chosen yet, so the phrase alone is not enough.
        assertEquals("You must select which piece of information to speak.", message());
        set("listSpokenType", "5");
        // Choosing a type keeps the phrase already typed.
        assertEquals("Moving time was %", ((EditTextPreference) pref("textSpokenPhrase")).getText());
        set("textSpokenPhrase", "Moving time was");
        accept();
        // A phrase with no % is refused.
        assertEquals("The phrase must include a single % to designate where the variable element goes.", message());
        set("textSpokenPhrase", "Moving time was %");
        set("textSpokenPhrase2", "Moved for %");
        set("listSpokenSeconds", "2");
        set("listSpokenFrequency", "1");
        accept();
        button(AlertDialog.BUTTON_NEGATIVE);
        back();
        menu(R.id.action_add);
        open(SpokenPreferencesActivity.class);
        set("listSpokenType", "8");
        set("listSpokenWorst", "2");
        accept();
        button(AlertDialog.BUTTON_NEGATIVE);
        back();
        // A pick cancelled in one visit is not the threshold of the next.
        tap(5);
        open(SpokenPreferencesActivity.class);
        set("listSpokenWorst", "0");
        // Cancel leaves the item as it was saved.
        menu(R.id.action_cancel);
        back();
        tap(5);
        open(SpokenPreferencesActivity.class);
        set("textSpokenPhrase", "Worst: %");
        accept();
        button(AlertDialog.BUTTON_NEGATIVE);
        back();
        // Every second lap says the second phrase; frequency 1 skips the first lap.
        String moving = "1 hour 17 minutes and 15 seconds";
        List<String> lap1 = lap(R.id.action_test);
        assertFalse(lap1.contains("Moving time was " + moving));
        // The saved threshold, 2, is still in force, so the worst report splits at 6 meters.
        assertTrue(lap1.contains("Worst: 6 meters occurred twice. greater than 6 meters occurred once"));
        assertTrue(lap(R.id.action_test_2).contains("Moved for " + moving));
        assertTrue(lap(R.id.action_test_3).contains("Moving time was " + moving));
    }

    @Test
    public void rideEndFeedbackIsSpokenAtRideEndAndCleared() {
        settings();
        click("prefSpecialProfiles");
        open(FeedbackActivity.class);
        help("FeedbackEditorEnding.htm");
        menu(R.id.action_add);
        open(SpokenPreferencesActivity.class);
        // Ride-end items have no frequency option.
        assertNull(pref("listSpokenFrequency"));
        set("listSpokenType", "1");
        set("textSpokenPhrase", "Home at %");
        accept();
        back();
        accept();
        back();
        // Once a ride-end item exists the summary changes from Create to Edit.
        assertEquals("Edit the voice feedback that summarizes a ride when it is completed.", pref("prefSpecialProfiles").getSummary());
        assertEquals(1, prefs.getStringSet("SpecialProfiles", null).size());
        // Start then stop a ride; the ride-end phrase is spoken last, after Tracking Terminated.
        main.findViewById(R.id.buttonStart).performClick();
        App.deliver();
        main.findViewById(R.id.buttonStart).performClick();
        App.deliver();
        List<String> said = App.spoken();
        assertTrue(said.contains("Tracking Terminated"));
        assertTrue(said.get(said.size() - 1).startsWith("Home at "));
        click("prefSpecialProfiles");
        open(FeedbackActivity.class);
        menu(R.id.action_clear);
        // Clear asks first; Yes removes the whole SpecialProfiles set.
        button(AlertDialog.BUTTON_POSITIVE);
        back();
        assertNull(prefs.getStringSet("SpecialProfiles", null));
        assertEquals("Create a voice feedback that summarizes a ride when it is completed.", pref("prefSpecialProfiles").getSummary());
    }

    @Test
    public void profileButtonChoosesTheCurrentProfile() {
        // Two preset profiles; Commute has units 1 and a distance item.
        prefs.edit().putStringSet("ProfileNames", new HashSet<>(Arrays.asList("Cycling", "Commute")))
                .putStringSet("Profile-Cycling", new HashSet<>(Arrays.asList("Name~Cycling", "Default~true")))
                .putStringSet("Profile-Commute", new HashSet<>(Arrays.asList("Name~Commute", "UnitsOfMeasure~1",
                        "DoubleTapPass~2", "Profile~4~Covered %~1~2~0"))).commit();
        main = App.launch();
        main.findViewById(R.id.buttonStart).performClick();
        App.deliver();
        for (int i = 0; i < 4; i++) { // 100 m a minute
            // Moving lastFixTime a minute back makes each 0.0009-degree step, about 100 m, count
            // as a minute of riding.
            TrackerService.getInstance().lastFixTime = System.currentTimeMillis() - 60000;
            App.fix(51 + i * 0.0009, 4, 3f, 1000);
        }
        main.findViewById(R.id.buttonProfile).performClick();
        ListView names = (ListView) shadowOf(dialog()).getView();
        // The names come from a HashSet, so their order is not fixed and Commute's row is found by
        // value.
        int row = names.getAdapter().getItem(0).equals("Commute") ? 0 : 1;
        // Picking a name makes it current and saves Default~true at once.
        names.performItemClick(null, row, 0);
        App.idle();
        assertEquals("Profile: Commute", ((TextView) main.findViewById(R.id.textProfile)).getText().toString());
        assertTrue(prefs.getStringSet("Profile-Commute", null).contains("Default~true"));
        main.startService(new Intent(main, TrackerService.class).putExtra("SaySummary", false));
        App.deliver();
        // Four fixes make three steps of about 100 m, 300 m, which is 0.19 miles in Commute's
        // units.
        assertEquals("Covered 0.19 miles", App.spoken().get(App.spoken().size() - 1));
    }
}
