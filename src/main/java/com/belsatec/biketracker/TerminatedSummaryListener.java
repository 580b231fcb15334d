package com.belsatec.biketracker;

import android.preference.Preference;

/** Shows the end phrase as its summary, or "[Tracking Terminated]" when it is empty. */
class TerminatedSummaryListener implements Preference.OnPreferenceChangeListener
{
	final SettingsFragment owner;
	
	TerminatedSummaryListener(SettingsFragment parent)
	{
		owner = parent;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		String text = newValue.toString();
		if (text.length() == 0) {
			text = "[Tracking Terminated]";
		}
		preference.setSummary(text);
		return true;
	}
}
