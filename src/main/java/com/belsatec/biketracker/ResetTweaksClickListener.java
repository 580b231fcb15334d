/*
 * Click handler for the reset preference that asks for confirmation in a Yes/No message box and
 * hooks the Yes button to a ResetConfirmListener, which performs the reset.
 */
package com.belsatec.biketracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;

import app.base.core.util.Util;

class ResetTweaksClickListener implements Preference.OnPreferenceClickListener {
	ResetTweaksClickListener(TweaksPreferenceFragment fragment) {
		this.fragment = fragment;
	}
	
	final TweaksPreferenceFragment fragment;

	@Override
	public boolean onPreferenceClick(Preference preference) {

		AlertDialog dialog = Util.showMessageBox("Do you wish to reset all of these settings to their original defaults?", "Reset to Default", fragment.getActivity(), true, "Yes", null, "No", null, "", null);
		// Replacing the positive button's listener makes Yes run the reset instead of the box's
		// default handling, and No only closes the box.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ResetConfirmListener(this, dialog));

        // Returns false, so the click is reported as not handled here.
        return false;
	}
}
