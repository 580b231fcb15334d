/*
 * Change listener for the default preference: it refreshes that preference's summary from the new
 * value using the fragment's time entries, calls setEnabled(true) and accepts the change.
 */
package com.belsatec.biketracker;

import android.preference.Preference;

class FeedbackPreferenceListener implements Preference.OnPreferenceChangeListener {
	
	FeedbackPreferenceListener(ProfileEditorFragment owner) {
		this.owner = owner;
	}
	
	final ProfileEditorFragment owner;

	@Override
	public boolean onPreferenceChange(Preference preference,Object value) {
		
		owner.updateSummary(owner.defaultPref, value, owner.timeEntries);
        owner.setEnabled(true);
		return true;
	}
}
