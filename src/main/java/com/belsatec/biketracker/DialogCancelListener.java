/*
 * Click handler for a dialog button that first closes the given dialog, then tells the main
 * activity to handle the cancel.
 */
package com.belsatec.biketracker;

import android.app.AlertDialog;
import android.view.View;

class DialogCancelListener implements View.OnClickListener {
	DialogCancelListener(MainActivity activity, AlertDialog saveDialog) {
		this.activity = activity;
		this.dialog = saveDialog;
	}
	
	final MainActivity activity;
	final AlertDialog dialog;

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		activity.handleDialogCancel();
	}

}
