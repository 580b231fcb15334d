package com.belsatec.biketracker;

import android.preference.Preference;

/** Shows the start phrase as its summary, or "[Start Tracking]" when it is empty. */
class StartSummaryListener implements Preference.OnPreferenceChangeListener
{
	final SettingsFragment owner;
	
	StartSummaryListener(SettingsFragment parent)
	{
		owner = parent;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		String text = newValue.toString();
		if (text.length() == 0) {
			text = "[Start Tracking]";
		}
		preference.setSummary(text);
		return true;
	}
}
