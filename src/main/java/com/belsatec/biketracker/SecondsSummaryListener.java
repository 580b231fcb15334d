/*
 * Keeps a seconds preference's summary in step with the chosen entry, then calls setEnabled(true)
 * on the SpokenPreferencesFragment.
 */
package com.belsatec.biketracker;

import android.preference.Preference;

class SecondsSummaryListener implements Preference.OnPreferenceChangeListener {
    final SpokenPreferencesFragment fragment;

    SecondsSummaryListener(SpokenPreferencesFragment f) {
        fragment = f;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The new value is an index string: "2" shows secondsNames[2], and non-numeric text throws
        // NumberFormatException out of this method.
        int index = Integer.parseInt(newValue.toString());
        preference.setSummary(fragment.secondsNames[index]);
        fragment.setEnabled(true);
        return true;
    }
}
