/*
 * Handles a change of spoken type. It shows the type's name, may fill the phrase fields with that
 * type's default text, then stores the value and updates the dependent preferences on the
 * SpokenPreferencesFragment.
 */
package com.belsatec.biketracker;

import android.preference.Preference;

class SpokenDefaultsChangeListener implements Preference.OnPreferenceChangeListener {
    final SpokenPreferencesFragment fragment;

    SpokenDefaultsChangeListener(SpokenPreferencesFragment f) {
        fragment = f;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        try {
            // A non-numeric value is rejected by returning false, so the preference keeps its old
            // value.
            int index = Integer.parseInt(newValue.toString());
            preference.setSummary(fragment.spokenTypeNames[index]);

            // Set phrases to default only while no phrase has been typed and the index is not the default index.
            if (index > 0 && fragment.useDefaultPhrases) {
                String[] defaults = fragment.getResources().getStringArray(R.array.array_spoken_defaults);
                // For example, index 2 sets the first phrase to array_spoken_defaults[2] and
                // clears the second phrase.
                fragment.phrasePreference.setText(defaults[index]);
                fragment.phrasePreference.setSummary(fragment.displayOrUnassigned(defaults[index]));
                fragment.phrase2Preference.setText("");
                fragment.phrase2Preference.setSummary(fragment.displayOrUnassigned(""));
            }
            fragment.setEnabled(true);
            fragment.spokenTypePreference.setValue(newValue.toString());
            fragment.updateDependentPrefs(false);
        }
        catch (NumberFormatException ex) {
            return false;
        }
        return true;
    }
}
