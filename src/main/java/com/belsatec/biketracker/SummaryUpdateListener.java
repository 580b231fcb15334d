/*
 * Preference listener that shows each new value as the preference's summary, re-enables the owning
 * profile editor fragment, and always accepts the change.
 */
package com.belsatec.biketracker;

import android.preference.Preference;

class SummaryUpdateListener implements Preference.OnPreferenceChangeListener
{

	final ProfileEditorFragment owner;
	
	SummaryUpdateListener(ProfileEditorFragment owner)
	{
		this.owner = owner;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		preference.setSummary(newValue.toString());
		owner.setEnabled(true);
		return true;
	}
	
}
