/*
 * Preference click handler that opens the feedback screen for the profile being edited, handing
 * over its details and the chosen units.
 */
package com.belsatec.biketracker;

import android.content.Intent;
import android.preference.Preference;

class FeedbackClickListener implements Preference.OnPreferenceClickListener {
	
	FeedbackClickListener(ProfileEditorFragment owner) {
		this.owner = owner;
	}
	
	final ProfileEditorFragment owner;

	@Override
	public boolean onPreferenceClick(Preference preference) {

		// The details reach the new activity through this static field, while the intent carries
		// only the units.
		FeedbackActivity.feedbackList = new MetricList(ProfileEditorFragment.profile.details);
		Intent intent = new Intent(owner.getActivity().getApplicationContext(), FeedbackActivity.class);
		intent.putExtra("Units", owner.unitsPref.getValue());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The result returns to the fragment under request code 4342.
		owner.startActivityForResult(intent, 4342);

		return true;
	}
}
