/*
 * Sets the worst list's summary to the label for the newly chosen index, taking it from the
 * fragment's metric or imperial label array according to the units. It then enables the fragment
 * and accepts the change.
 */
package com.belsatec.biketracker;

import android.preference.Preference;

class SpokenWorstChangeListener implements Preference.OnPreferenceChangeListener  {
	 
	final SpokenPreferencesFragment fragment;
	
	SpokenWorstChangeListener(SpokenPreferencesFragment spokenPreferencesFragment) {
		super();
		fragment = spokenPreferencesFragment;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		
		if (TrackerService.getInstance().trackSummary.isMetric()) {
			preference.setSummary(fragment.worstMetricNames[Integer.parseInt(newValue.toString())]);
		}
		else {
			preference.setSummary(fragment.worstImperialNames[Integer.parseInt(newValue.toString())]);
		}
		fragment.setEnabled(true);
		return true;
	}


}
