package com.belsatec.biketracker;

import android.preference.Preference;

/** Marks the Settings result so the RideWithGPS login is redone after the email changes. */
class PrefChangeRefreshListener implements Preference.OnPreferenceChangeListener
{
	final SettingsFragment owner;
	
	PrefChangeRefreshListener(SettingsFragment parent)
	{
		owner = parent;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		SettingsFragment.ensureResult(owner);
		return true;
	}
}
