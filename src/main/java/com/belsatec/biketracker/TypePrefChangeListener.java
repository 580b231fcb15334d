package com.belsatec.biketracker;

import android.preference.Preference;

/**
 * Type "0" switches the default list to time choices with default "1". Any other type switches to
 * speed choices, metric when the profile's units are metric and imperial otherwise, with default "4".
 * The default value is reset on every change, replacing the earlier choice.
 */
class TypePrefChangeListener implements Preference.OnPreferenceChangeListener {
    final ProfileEditorFragment owner;

    TypePrefChangeListener( ProfileEditorFragment owner ) {
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        owner.updateSummary( owner.typePref, newValue, owner.feedbackEntries );

        int newEntries, newValues;
        String defaultValue;
        if ( newValue.toString().equals( "0" ) ) {
            // Human readable options change to time
            newEntries = owner.timeEntries = R.array.array_time_human;
            newValues = owner.timeEntryValues = R.array.array_time;
            defaultValue = "1";
        }
        else {
            // Human readable options change to speed
            if ( owner.speedEntries == R.array.array_speed_metric ) {
                newEntries = owner.timeEntries = R.array.array_speed_metric;
                newValues = owner.timeEntryValues = R.array.array_speed;
            }
            else {
                newEntries = owner.timeEntries = R.array.array_speed_imperial;
                newValues = owner.timeEntryValues = R.array.array_speed;
            }
            defaultValue = "4";
        }
        owner.defaultPref.setEntries( newEntries );
        owner.defaultPref.setEntryValues( newValues );
        owner.defaultPref.setValue( defaultValue );
        // The summary is refreshed from the newly chosen arrays.
        owner.updateSummary( owner.defaultPref, owner.defaultPref.getValue(), owner.timeEntries );

        owner.setEnabled(true);
        return true;
    }
}
