/*
 * Builds the main settings screen from R.xml.preferences and looks up its preferences by key. It
 * shows the stored start and end phrases as summaries and hands clicks and changes to separate
 * listener classes. onActivityResult handles returns from other screens. Request 7890, which
 * UsageAccessDialogListener uses for the usage access settings, opens the quiet apps screen once
 * access is no longer needed. Request 4342 with result 6666 stores the edited detail list into
 * pendingFeedback and updates TrackerService's special settings.
 */
package com.belsatec.biketracker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

public class SettingsFragment extends PrefsFragment {
    private ListPreference unitsPref = null;
    private Preference profilesPref = null;
    private Preference specialProfilesPref = null;
    private Preference quietAppsPref = null;
    private Preference rwgTweaksPref = null;
    private EditTextPreference startPhrasePref = null;
    private EditTextPreference endPhrasePref = null;
    private EditTextPreference rwgEmailPref = null;
    private EditTextPreference rwgPasswordPref = null;
    private Intent resultIntent = null;
    /**
     * The profile being edited in the feedback screen; it is read on a 6666 result and cleared
     * after every 4342 result.
     */
    ProfileSettings pendingFeedback = null;

    /**
     * Creates the result intent only once, marking it with RWG set to true and setting
     * RESULT_CANCELED on the host activity; later calls change nothing.
     */
    static void ensureResult(SettingsFragment sf) {
        if (sf.resultIntent == null) {
            sf.resultIntent = new Intent();
            sf.resultIntent.putExtra("RWG", true);
            sf.getActivity().setResult(Activity.RESULT_CANCELED, sf.resultIntent);
        }
    }

    /**
     * CLEAR_TOP brings an existing QuietAppsActivity forward and closes the activities above it,
     * instead of stacking another copy.
     */
    final void openQuietApps() {
        Intent settingsIntent = new Intent(getActivity().getApplicationContext(), QuietAppsActivity.class);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(settingsIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 7890) {
            if (!QuietAppsManager.getInstance().needsUsageAccess(getActivity())) {
                openQuietApps();
            }
        }
        else if (requestCode == 4342) {
            if (resultCode == 6666) {
                pendingFeedback.details = FeedbackActivity.feedbackList;
                // An empty list removes the edited profile, matched by identity, and removes only
                // its first occurrence.
                if (pendingFeedback.details.size() == 0) {
                    EntryList settings = TrackerService.getInstance().specialSettings;
                    ProfileSettings target = pendingFeedback;
                    for (int i = 0; i < settings.items.size(); ++i) {
                        if (settings.items.get(i) == target) {
                            settings.items.remove(i);
                            break;
                        }
                    }
                }
                else if (TrackerService.getInstance().specialSettings.size() == 0) {
                    EntryList settings = TrackerService.getInstance().specialSettings;
                    settings.items.add(pendingFeedback);
                }
                // The settings are saved and the summary is switched for both outcomes.
                TrackerService.getInstance().specialSettings.saveProfiles(getActivity());
                if (TrackerService.getInstance().specialSettings.size() == 0) {
                    specialProfilesPref.setSummary("Create a voice feedback that summarizes a ride when it is completed.");
                }
                else {
                    specialProfilesPref.setSummary("Edit the voice feedback that summarizes a ride when it is completed.");
                }
            }
            // Cleared for every result of this request, including a cancel.
            pendingFeedback = null;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);
        getArguments();

        unitsPref = (ListPreference)findPreference("listUnits");
        profilesPref = findPreference("prefProfiles");
        specialProfilesPref = findPreference("prefSpecialProfiles");
        quietAppsPref = findPreference("prefQuietApps");
        rwgTweaksPref = findPreference("prefRWGTweaks");
        startPhrasePref = (EditTextPreference)findPreference("textStartPhrase");
        endPhrasePref = (EditTextPreference)findPreference("textEndPhrase");
        rwgEmailPref = (EditTextPreference)findPreference("textRWGEmail");
        rwgPasswordPref = (EditTextPreference)findPreference("textRWGPassword");

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // An empty stored phrase shows a bracketed placeholder instead of a blank summary.
        String startText = sharedPrefs.getString("textStartPhrase", "");
        if (startText.length() == 0) {
            startText = "[Start Tracking]";
        }
        startPhrasePref.setSummary(startText);
        String endText = sharedPrefs.getString("textEndPhrase", "");
        if (endText.length() == 0) {
            endText = "[Tracking Terminated]";
        }
        endPhrasePref.setSummary(endText);

        // The units choice is locked while MainActivity is tracking.
        if (MainActivity.getInstance().isTracking()) {
            unitsPref.setEnabled(false);
        }

        profilesPref.setOnPreferenceClickListener(new ProfileOpenListener(this));
        specialProfilesPref.setOnPreferenceClickListener(new FeedbackOpenListener(this));
        quietAppsPref.setOnPreferenceClickListener(new UsageStatsClickListener(this));
        rwgTweaksPref.setOnPreferenceClickListener(new TweakLaunchListener(this));
        startPhrasePref.setOnPreferenceChangeListener(new StartSummaryListener(this));
        endPhrasePref.setOnPreferenceChangeListener(new TerminatedSummaryListener(this));
        rwgEmailPref.setOnPreferenceChangeListener(new PrefChangeRefreshListener(this));
        rwgPasswordPref.setOnPreferenceChangeListener(new PrefChangeRecalcListener(this));
        // With saved special settings the summary invites editing; otherwise the summary from the
        // XML stays.
        if (TrackerService.getInstance().specialSettings.size() > 0) {
            specialProfilesPref.setSummary("Edit the voice feedback that summarizes a ride when it is completed.");
        }
    }
}
