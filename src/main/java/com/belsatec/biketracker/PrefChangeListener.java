/*
 * Refreshes the minimum-speed preference's summary with the editor's speed labels, whichever
 * preference fired, then calls setEnabled(true) on the editor; returning true keeps the value.
 */
package com.belsatec.biketracker;

import android.preference.Preference;

class PrefChangeListener implements Preference.OnPreferenceChangeListener {
    final ProfileEditorFragment owner;

    PrefChangeListener( ProfileEditorFragment owner ) {
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        owner.updateSummary(owner.minimumSpeedPref, newValue, owner.speedEntries);
        owner.setEnabled(true);
        return true;
    }
}
