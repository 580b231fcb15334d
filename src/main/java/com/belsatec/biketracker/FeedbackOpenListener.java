/*
 * Opens FeedbackActivity in ending mode for the first special-settings profile held by
 * TrackerService, or for a new profile filled with defaults when there is none. Before launching,
 * the profile goes into owner.pendingFeedback and its details are wrapped in
 * FeedbackActivity.feedbackList, because that activity reads the static list at once. The "New"
 * extra is true only when no profile existed, which opens the list in editing mode.
 */
package com.belsatec.biketracker;

import android.content.Intent;
import android.preference.Preference;

class FeedbackOpenListener implements Preference.OnPreferenceClickListener
{
	final SettingsFragment owner;

	FeedbackOpenListener(SettingsFragment parent)
	{
		owner = parent;
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		// Recorded before a profile is chosen so it reflects whether a profile already existed.
		boolean hasNoReportItem = TrackerService.getInstance().specialSettings.size() == 0;
		TrackerService service = TrackerService.getInstance();
		ProfileSettings profile;
		if (service.specialSettings.size() == 0)
		{
			profile = new ProfileSettings(true);
			profile.loadDefaults(service.getApplicationContext());
		}
		else
		{
			profile = service.specialSettings.getProfile(0);
		}
		owner.pendingFeedback = profile;
		FeedbackActivity.feedbackList = new MetricList(owner.pendingFeedback.details);
		Intent i = new Intent(owner.getActivity().getApplicationContext(), FeedbackActivity.class);
		// CLEAR_TOP brings an existing FeedbackActivity in the task forward and closes the
		// activities above it.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("Ending", true);
		i.putExtra("New", hasNoReportItem);
		owner.startActivityForResult(i, 4342);
		return true;
	}
	
}
