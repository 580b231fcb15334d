/*
 * Click handler for a dialog's delete button. It closes the dialog and removes the feedback entry
 * with the stored id from the shared feedbackList. It then drops the activity's selected row from
 * its items and refreshes the adapter.
 */
package com.belsatec.biketracker;

import android.app.AlertDialog;
import android.view.View;

class FeedbackDeleteListener implements View.OnClickListener {
	final FeedbackActivity activity;
	final AlertDialog dialog;
	final int id;

	FeedbackDeleteListener(FeedbackActivity activity, AlertDialog dialog, int id) {
		this.activity = activity;
		this.dialog = dialog;
		this.id = id;
	}
	
	public void onClick(View v) { 
		dialog.dismiss();
		FeedbackActivity.feedbackList.removeById(id);
	    // The id and activity.sel must name the same entry, or the shared list and the visible
	    // rows fall out of step.
	    activity.items.remove(activity.sel);
	    activity.adapter.notifyDataSetChanged();
	    activity.setEditing(true);
	}
}
