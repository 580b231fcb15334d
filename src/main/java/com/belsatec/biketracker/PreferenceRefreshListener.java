/*
 * Change listener that accepts any new value unchanged and only calls setEnabled(true) on the
 * owning profile editor, leaving summaries untouched.
 */
package com.belsatec.biketracker;

import android.preference.Preference;

class PreferenceRefreshListener implements Preference.OnPreferenceChangeListener {
	
	PreferenceRefreshListener(ProfileEditorFragment owner) {
		this.owner = owner;
	}
	
	final ProfileEditorFragment owner;
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {
		owner.setEnabled(true);
		return true;
	}

}
