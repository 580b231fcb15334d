/*
 * Click handler that closes the given dialog first and then has the main activity handle the
 * confirmation.
 */
package com.belsatec.biketracker;

import android.app.AlertDialog;
import android.view.View;

class DismissAndShowListener implements View.OnClickListener {
	DismissAndShowListener(MainActivity activity, AlertDialog profileDialog) {
		this.activity = activity;
		this.dialog = profileDialog;
	}
	
	final MainActivity activity;
	final AlertDialog dialog;

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		activity.handleDialogConfirm();
	}
}
