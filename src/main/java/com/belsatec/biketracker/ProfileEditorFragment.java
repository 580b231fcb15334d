/*
 * Preference screen that edits the static profile in place. onCreate inflates the preferences,
 * finds each by key, calls applyUnits to pick metric or imperial label arrays from the profile's
 * units, loads every value and summary, then attaches one listener per preference. canSave rejects
 * an empty name or one another profile already uses, and saveEdits parses each preference value
 * back into the profile. onActivityResult copies in the feedback list after a child screen reports
 * a save.
 */
package com.belsatec.biketracker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

/**
 * Edits the values of the static {@link ProfileSettings} held in {@link #profile}.
 */
public class ProfileEditorFragment extends PrefsFragment {
    
    /**
     * Must be set before this fragment is created; onCreate reads it straight away and saveEdits
     * writes the edits back into the same object.
     */
    public static ProfileSettings profile = null; // settings directly edited

    /**
     * These are set by findPreference in onCreate and are null before it; canSave, saveEdits and
     * applyUnits all read them, so none of those may run before onCreate.
     */
    private EditTextPreference profileNamePref = null;
    ListPreference minimumSpeedPref = null;
    ListPreference typePref = null;
    ListPreference defaultPref = null;
    ListPreference doubleTapPref = null;
    ListPreference unitsPref = null;
    ListPreference remindersPref = null;
    private CheckBoxPreference lostGpsPref = null;
    private Preference feedbackPref = null;
    // active speed and feedback options (units specific)
    
    int speedEntries = R.array.array_speed_metric,       // active units list
        feedbackEntries = R.array.array_feedback_metric,
        timeEntries = R.array.array_time_human,          // active time units list
        timeEntryValues = R.array.array_time;            // active time value list

    boolean initialized = true;
    
    /** Refresh the three speed based list preferences for new active units list */
    final void applyUnits(int unitsOverride, boolean fromPrefs) {
        // Start from the profile's stored values; when fromPrefs is true, use what the lists
        // currently hold instead, so switching units keeps the user's unsaved choices.
        int _minimumSpeed = profile.minimumSpeed,
            _type = profile.type,
            _default = profile.value;
        if (fromPrefs) {
            _minimumSpeed = Integer.parseInt(minimumSpeedPref.getValue());
            _type = Integer.parseInt(typePref.getValue());
            _default = Integer.parseInt(defaultPref.getValue());
        }
        // The units saved in default preferences under listUnits, default "0", apply only when
        // unitsOverride is negative; e.g. an override of 1 picks imperial whatever the saved value
        // is.
        int savedUnits = Integer.parseInt( PreferenceManager.getDefaultSharedPreferences(this.getActivity().getApplicationContext()).getString("listUnits", "0") );
        int mode = unitsOverride < 0 ? savedUnits : unitsOverride;
        // Mode 0 selects the metric label arrays and any other mode selects imperial; in both, the
        // default list shows speed labels over the array_speed values.
        if (mode == 0) {
            speedEntries = R.array.array_speed_metric;
            feedbackEntries = R.array.array_feedback_metric;
            timeEntries = R.array.array_speed_metric;
            timeEntryValues = R.array.array_speed;
        } else {
            speedEntries = R.array.array_speed_imperial;
            feedbackEntries = R.array.array_feedback_imperial;
            timeEntries = R.array.array_speed_imperial;
            timeEntryValues = R.array.array_speed;
        }
        // A type of 0 replaces the default list's labels and values with the time arrays,
        // regardless of the units mode.
        if (_type == 0) {
            timeEntries = R.array.array_time_human;
            timeEntryValues = R.array.array_time;
        }
        // The default list's entry values must be set before its value and summary below, because
        // updateSummary finds the label index by searching those entry values.
        minimumSpeedPref.setEntries(speedEntries);
        typePref.setEntries(feedbackEntries);
        defaultPref.setEntries(timeEntries);
        defaultPref.setEntryValues(timeEntryValues);
        minimumSpeedPref.setValue(Integer.toString(_minimumSpeed));
        updateSummaryFromValue(minimumSpeedPref, _minimumSpeed, speedEntries);
        typePref.setValue(Integer.toString(_type));
        updateSummaryFromValue(typePref, _type, feedbackEntries);
        defaultPref.setValue(Integer.toString(_default));
        updateSummaryFromValue(defaultPref, _default, timeEntries);
    }
    
    private void updateSummaryFromValue(ListPreference key, int value, int list) {
        this.updateSummary(key, Integer.toString(value), list);
    }

    /** Refresh summary field to show display value */
    final void updateSummary(ListPreference key, Object value, int list) {
        // findIndexOfValue searches the preference's entry values; an unknown value falls back to
        // index 0, so the summary shows the first label, e.g. a stored "7" missing from the list
        // shows label 0.
        int index = key.findIndexOfValue(value.toString());
        if (index < 0) {
            index = 0;
        }
        key.setSummary(this.getResources().getStringArray(list)[index]);
    }

    @Override
    protected boolean canSave() {
        String name = profileNamePref.getText().trim();
        if (name.length() == 0) {
            showInputError("You Must Provide a Name");
            return false;
        }
        // Each other profile is compared case-insensitively, skipping the one being edited by id
        // so it may keep its own name; e.g. "Commute" is rejected if another profile is named
        // "commute".
        ProfileActivity profiles = ProfileActivity.getInstance();
        for (int i=0; i<profiles.profiles.size(); i++) {
            NamedItem profile = profiles.profiles.getProfile(i);
            if (profile.id != ProfileEditorFragment.profile.id) {
                if (profile.name.equalsIgnoreCase(name)) {
                     showInputError("Profile \"%0\" already used", name);
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void saveEdits() {
        // Copies the values back into the shared profile object; list preferences hold strings, so
        // each is parsed back to an int, and a non-numeric value would throw here.
        profile.name = profileNamePref.getText();
        profile.minimumSpeed = Integer.parseInt(minimumSpeedPref.getValue());
        profile.type = Integer.parseInt(typePref.getValue());
        profile.value = Integer.parseInt(defaultPref.getValue());
        profile.doubleTapPass = Integer.parseInt(doubleTapPref.getValue());
        profile.speakLostGps = lostGpsPref.isChecked();
        profile.unitsOfMeasure = Integer.parseInt(unitsPref.getValue());
        profile.suppressReminders = Integer.parseInt(remindersPref.getValue());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 6666 matches the result code PreferenceEditorActivity.handleExit sets after a successful
        // save; only then is the feedback list taken and the fragment enabled and refreshed.
        if (resultCode == 6666) {
            ProfileEditorFragment.profile.details = FeedbackActivity.feedbackList;
            this.enabled = true;
            this.refresh();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated first so findPreference below can locate each key.
        addPreferencesFromResource(R.xml.profile_prefs);
        this.getArguments();

        profileNamePref = (EditTextPreference) findPreference("textProfileName");
        minimumSpeedPref = (ListPreference) findPreference("listProfileMinimumSpeed");
        typePref = (ListPreference) findPreference("listProfileType");
        defaultPref = (ListPreference) findPreference("listProfileDefault");
        doubleTapPref = (ListPreference) findPreference("listProfileDoubleTapPass");
        unitsPref = (ListPreference) findPreference("listProfileUnits");
        remindersPref = (ListPreference) findPreference("listProfileReminders");
        lostGpsPref = (CheckBoxPreference) findPreference("checkProfileLostGPS");
        feedbackPref = findPreference("prefProfileFeedback");

        // The profile's own units drive the lists here, not the saved listUnits setting; only a
        // negative unitsOfMeasure would fall back to that setting.
        applyUnits(profile.unitsOfMeasure, false);
        lostGpsPref.setChecked(profile.speakLostGps);
        // The name is stored in default preferences under the text preference's own key, as well
        // as set on the preference below.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getActivity().getApplicationContext());
        settings.edit().putString("textProfileName", profile.name).commit();
        profileNamePref.setSummary(profile.name);
        profileNamePref.setText(profile.name);
        // These repeat what applyUnits already set from the same profile fields; the double-tap,
        // units and reminder lists get their values and summaries only here.
        minimumSpeedPref.setValue(Integer.toString(profile.minimumSpeed));
        updateSummaryFromValue(minimumSpeedPref, profile.minimumSpeed, speedEntries);
        typePref.setValue(Integer.toString(profile.type));
        updateSummaryFromValue(typePref, profile.type, feedbackEntries);
        defaultPref.setValue(Integer.toString(profile.value));
        updateSummaryFromValue(defaultPref, profile.value, timeEntries);
        doubleTapPref.setValue(Integer.toString(profile.doubleTapPass));
        updateSummaryFromValue(doubleTapPref, profile.doubleTapPass, R.array.array_double_tap_human);
        unitsPref.setValue(Integer.toString(profile.unitsOfMeasure));
        updateSummaryFromValue(unitsPref, profile.unitsOfMeasure, R.array.array_profile_units_human);
        remindersPref.setValue(Integer.toString(profile.suppressReminders));
        updateSummaryFromValue(remindersPref, profile.suppressReminders, R.array.array_suppress_human);

        // feedbackPref gets a click listener rather than a change listener; every other preference
        // gets a change listener built with this fragment.
        profileNamePref.setOnPreferenceChangeListener(new SummaryUpdateListener(this));
        minimumSpeedPref.setOnPreferenceChangeListener(new PrefChangeListener(this));
        
        typePref.setOnPreferenceChangeListener(new TypePrefChangeListener(this));
        doubleTapPref.setOnPreferenceChangeListener(new DoubleTapPrefListener(this));
        unitsPref.setOnPreferenceChangeListener(new UnitsPreferenceListener(this));
        remindersPref.setOnPreferenceChangeListener(new SuppressPreferenceListener(this));
        
        defaultPref.setOnPreferenceChangeListener(new FeedbackPreferenceListener(this));
        feedbackPref.setOnPreferenceClickListener(new FeedbackClickListener(this));
        lostGpsPref.setOnPreferenceChangeListener(new PreferenceRefreshListener(this));
    } // onCreate

}
