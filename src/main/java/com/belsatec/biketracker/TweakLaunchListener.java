/*
 * Starts TweakActivity when its Settings preference is clicked, building the intent from the
 * owning fragment's application context.
 */
package com.belsatec.biketracker;

import android.content.Intent;
import android.preference.Preference;

/** Opens the route tweaks screen from Settings. */
class TweakLaunchListener implements Preference.OnPreferenceClickListener
{
	final SettingsFragment owner;
	
	TweakLaunchListener(SettingsFragment parent)
	{
		owner = parent;
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		Intent i = new Intent(owner.getActivity().getApplicationContext(), TweakActivity.class);
		// If TweakActivity is already in the task, CLEAR_TOP closes the activities above it rather
		// than stacking a second copy.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		owner.startActivity(i);
		return true;
	}
}
