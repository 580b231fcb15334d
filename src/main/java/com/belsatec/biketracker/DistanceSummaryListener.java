package com.belsatec.biketracker;

import android.preference.Preference;

class DistanceSummaryListener implements Preference.OnPreferenceChangeListener {
    final SpokenPreferencesFragment fragment;

    DistanceSummaryListener(SpokenPreferencesFragment f) {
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
