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
        // Once useDefaultPhrases is false, a type change keeps the typed phrase and does not replace it
        // with a default.
        fragment.useDefaultPhrases = false;
        fragment.setEnabled(true);
        return true;
    }
}
