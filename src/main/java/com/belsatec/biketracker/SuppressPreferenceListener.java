/*
 * Change listener for the reminders preference: it sets the summary to the new value's label from
 * the suppress array, calls setEnabled(true) and accepts the change.
 */
package com.belsatec.biketracker;

import android.preference.Preference;

class SuppressPreferenceListener implements Preference.OnPreferenceChangeListener {
	
	SuppressPreferenceListener(ProfileEditorFragment owner) {
		this.owner = owner;
	}
	
	final ProfileEditorFragment owner;
	
	@Override
	public boolean onPreferenceChange(Preference preference,Object value) {
		owner.updateSummary(owner.remindersPref, value, R.array.array_suppress_human);
        owner.setEnabled(true);
		return true;
	}
}
