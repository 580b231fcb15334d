/*
 * On a preference click, opens ProfileActivity with CLEAR_TOP, which brings an existing instance
 * in the task forward, and returns true to mark the click as handled.
 */
package com.belsatec.biketracker;

import android.content.Intent;
import android.preference.Preference;

class ProfileOpenListener implements Preference.OnPreferenceClickListener
{
	final SettingsFragment owner;
	
	ProfileOpenListener(SettingsFragment parent)
	{
		owner = parent;
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		Intent i = new Intent(owner.getActivity().getApplicationContext(), ProfileActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		owner.startActivity(i);
		return true;
	}
}
