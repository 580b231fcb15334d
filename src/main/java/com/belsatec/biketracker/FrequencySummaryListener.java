/*
 * Shows the chosen frequency's name as the preference summary and calls the fragment's
 * setEnabled(true) on each accepted change; returning false keeps the old value.
 */
package com.belsatec.biketracker;

import android.preference.Preference;

class FrequencySummaryListener implements Preference.OnPreferenceChangeListener {
    final SpokenPreferencesFragment fragment;

    FrequencySummaryListener(SpokenPreferencesFragment f) {
        fragment = f;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        try {
            // A non-numeric value rejects the change. The index must lie within frequencyNames.
            int index = Integer.parseInt(newValue.toString());
            preference.setSummary(fragment.frequencyNames[index]);
            fragment.setEnabled(true);
        }
        catch (NumberFormatException ex) {
            return false;
        }
        return true;
    }
}
