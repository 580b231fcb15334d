/*
 * Change listener for the units preference: it parses the new value as an integer, applies it
 * through the profile editor, updates the summary and accepts the change.
 */
package com.belsatec.biketracker;

import android.preference.Preference;

class UnitsPreferenceListener implements Preference.OnPreferenceChangeListener {
	
	UnitsPreferenceListener(ProfileEditorFragment owner) {
		this.owner = owner;
	}
	
	final ProfileEditorFragment owner;

	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {
        // A non-numeric value throws NumberFormatException here, before anything is applied.
        int newSetting = Integer.parseInt(value.toString());
        owner.applyUnits(newSetting, true);
		owner.updateSummary(owner.unitsPref, value, R.array.array_profile_units_human);
        owner.setEnabled(true);
		return true;
	}
}
