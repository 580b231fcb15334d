/*
 * On a preference click, asks QuietAppsManager whether usage access is still needed. If it is,
 * shows a Grant and Cancel dialog whose positive button is handled by UsageAccessDialogListener;
 * if not, opens the quiet apps screen straight away. The click is always reported as handled.
 */
package com.belsatec.biketracker;

import android.app.AlertDialog;
import android.preference.Preference;

import app.base.core.util.Util;

class UsageStatsClickListener implements Preference.OnPreferenceClickListener
{
	final SettingsFragment owner;
	
	UsageStatsClickListener(SettingsFragment parent)
	{
		owner = parent;
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		boolean permissionRequested = false;
		if (QuietAppsManager.getInstance().needsUsageAccess(owner.getActivity()))
		{
			android.app.AlertDialog dialog = Util.showMessageBox(
					"In order to use the QUIET APPS feature, you MUST grant Bike Tracker the right to access USAGE STATS on your device. "+
					"Tap the GRANT button below to go directly to the usage rights dialog and put a check next to Bike Tracker.",
					"Access Required", owner.getActivity(), true, 
					"Grant", null, 
					"Cancel", null, 
					"", null);
			// Setting the listener on the button replaces the dialog's own handler, so Grant does
			// not close the dialog by itself.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new UsageAccessDialogListener(owner, dialog));
			permissionRequested = true;
		}
		// openQuietApps runs only when no access dialog was shown.
		if (!permissionRequested)
		{
			owner.openQuietApps();
		}		
		return true;
	}
	
}
