package com.belsatec.biketracker;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

class RestartDialogListener implements View.OnClickListener {
	RestartDialogListener(MainActivity activity, AlertDialog restartDialog) {
		this.activity = activity;
		this.dialog = restartDialog;
	}
	
	final MainActivity activity;
	final AlertDialog dialog;

	@Override
	public void onClick(View v) {

		dialog.dismiss();
		
		activity.busyIndicator.reset(true);
		
		Intent intent = new Intent(activity, TrackerService.class);
		intent.putExtra("Restart", true);
		// A new service starts silent; the resumed ride speaks as a started one does.
		intent.putExtra("Speaking", true);

		activity.startService(intent);
	}
}
