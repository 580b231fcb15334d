/*
 * Updates the double-tap preference's summary from the new value's human-readable label, then
 * calls setEnabled(true) on the owning editor; returning true lets Android store the value.
 */
package com.belsatec.biketracker;

import android.preference.Preference;

class DoubleTapPrefListener implements Preference.OnPreferenceChangeListener {
    final ProfileEditorFragment owner;

    DoubleTapPrefListener( ProfileEditorFragment owner ) {
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        owner.updateSummary( owner.doubleTapPref,
        newValue, R.array.array_double_tap_human );
        owner.setEnabled(true);
        return true;
    }
}
