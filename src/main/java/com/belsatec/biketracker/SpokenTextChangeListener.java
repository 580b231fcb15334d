package com.belsatec.biketracker;

import android.preference.Preference;

class SpokenTextChangeListener implements Preference.OnPreferenceChangeListener {
    final SpokenPreferencesFragment fragment;

    SpokenTextChangeListener(SpokenPreferencesFragment f) {
        fragment = f;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        preference.setSummary(fragment.displayOrUnassigned(newValue.toString()));
        // While initialized is false, a type change keeps the typed phrase and does not replace it
        // with a default.
        fragment.initialized = false;
        fragment.setEnabled(true);
        return true;
    }
}
