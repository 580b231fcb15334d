/*
 * Click handler that cancels the given dialog and starts the tracker service with a ForceStart
 * flag in the intent.
 */
package com.belsatec.biketracker;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

class ForceStartDialogListener implements View.OnClickListener {
	ForceStartDialogListener(MainActivity activity, AlertDialog forceDialog) {
		this.activity = activity;
		this.dialog = forceDialog;
	}
	
	final MainActivity activity;
	final AlertDialog dialog;

	@Override
	public void onClick(View v) {
		
		dialog.cancel();
		
		Intent intent = new Intent(activity, TrackerService.class);
		intent.putExtra("ForceStart", true);

		// startService delivers the intent whether or not the service is already running.
		activity.startService(intent);
	}
}
