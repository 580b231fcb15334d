/*
 * OK handler for a results dialog. It closes the dialog, then resets the metrics and clears the
 * items of the shared feedback list. Finally it clears the activity's dirty flag and finishes the
 * activity with result code 6666.
 */
package com.belsatec.biketracker;

import android.app.AlertDialog;
import android.view.View;

class ResultOkClickListener implements View.OnClickListener {
	final FeedbackActivity activity;
	final AlertDialog dialog;
	 
	ResultOkClickListener(FeedbackActivity activity, AlertDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}
	
	public void onClick(View v) { 
		dialog.dismiss();
		MetricList list = FeedbackActivity.feedbackList;
		list.resetMetrics();
		list.items.clear();
		activity.setResult(6666);
		activity.dirty = false;
	    activity.finish();
	}
}
