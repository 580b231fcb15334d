/*
 * Preference screen for one spoken announcement, editing the static TripMetric settings. onCreate
 * loads the phrase, type, frequency, seconds and worst values and picks unit-specific labels. It
 * trims the choices when the parent activity is ending a trip, then attaches change listeners.
 * updateDependentPrefs shows the seconds and worst lists only for the types that use them, and
 * canSave checks the type and phrases before saveEdits writes everything back.
 */
package com.belsatec.biketracker;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

public class SpokenPreferencesFragment extends PrefsFragment {
	
	EditTextPreference phrasePreference = null;
	EditTextPreference phrase2Preference = null;
	ListPreference spokenTypePreference = null;
	private ListPreference frequencyPreference = null;
	private ListPreference secondsPreference = null;
	private ListPreference worstPreference = null;
	/**
	 * Label arrays are indexed by the stored value, so each setting must stay within its array's
	 * range.
	 */
	String[] spokenTypeNames = null;
	String[] frequencyNames = null;
	String[] secondsNames = null;
	String[] worstMetricNames = null;
	String[] worstImperialNames = null;
	boolean useDefaultPhrases = true;
	/**
	 * Must be set before onCreate reads it; saveEdits writes into this same object.
	 */
	public static TripMetric settings;
	
	private SpokenPreferencesActivity parentActivity = null;
	
	// an escaped "%%" is skipped; true when a lone % is present
	private boolean hasSinglePlaceholder(String phrase) {
		// An empty phrase passes, so canSave can rely on the other phrase alone.
		if (phrase.length() == 0) {
			return true;
		}
		int i = 0;
		// For "50%% of %", the % at 2 is doubled, so i jumps to 4; the % at 8 is not doubled, so
		// the loop stops with i = 8 and the method returns true. For "100%%", i ends at -1 and the
		// method returns false.
		while (i >= 0) {
			i = phrase.indexOf("%", i);
			if (i < 0) {
				break;
			}
			if (phrase.length() > i + 1 && phrase.substring(i + 1, i + 2).equals("%")) {
				i += 2;
				continue;
			}
			break;
		}
		return i >= 0;
	}
	
	final void updateDependentPrefs(boolean init) {
		
		int type = Integer.parseInt(spokenTypePreference.getValue());
		
		boolean showSeconds = false;
		// Types 1, 2, 3, 5 and 16 to 19 use the seconds list; every other type hides it.
		switch (type) {
		case 1:
		case 2:
		case 3:
		case 5:
		case 16:
		case 17:
		case 18:
		case 19:
			showSeconds = true;
			break;
		}
		
		if (showSeconds) {
			getPreferenceScreen().addPreference(secondsPreference);
			// init is true on the call from onCreate, which keeps the stored value. On a type
			// change the seconds value resets to 0 for types 1, 18 and 19 and to 1 for the others,
			// and the summary is taken from secondsNames at that index.
			if (!init) {
				// set the values based on the selection
				if (type == 1 
						|| type == 18 
						|| type == 19) {
					secondsPreference.setValue(Integer.toString(0));
					secondsPreference.setSummary(secondsNames[0]);
				}
				else {
					secondsPreference.setValue(Integer.toString(1));
					secondsPreference.setSummary(secondsNames[1]);
				}
			}
		}
		else {
			getPreferenceScreen().removePreference(secondsPreference);
		}
		
		// Only type 8 uses the worst list. On a type change its value and summary come from
		// settings.mode.
		boolean showWorst = type == 8;
		if (showWorst) {
			getPreferenceScreen().addPreference(worstPreference);
			if (!init) {
				// set the metric on the requested value
				worstPreference.setValue(Integer.toString(settings.mode));
				if (TrackerService.getInstance().trackSummary.isMetric()) {
					worstPreference.setSummary(worstMetricNames[settings.mode]);
				}
				else {
					worstPreference.setSummary(worstImperialNames[settings.mode]);
				}
			}
		}
		else {
			getPreferenceScreen().removePreference(worstPreference);
		}
		
	}
	
	final String displayOrUnassigned(String label) {
		if (label.length() == 0) {
			return "<Unassigned>";
		}
		else {
			return label;
		}
	}
	
	@Override
	protected boolean canSave() {
		// Type value "0" means nothing has been selected.
		if (spokenTypePreference.getValue().toString().equals("0")) {
			showInputError("You must select which piece of information to speak.");
			return false;
		}
		else {
			String phrase1 = phrasePreference.getText().toString().trim();
			String phrase2 = phrase2Preference.getText().toString().trim();
			
			// At least one phrase must be non-empty, and each non-empty phrase needs a % that is
			// not doubled. For example, "Speed %" with an empty second phrase passes, but "Speed"
			// alone fails.
			if (phrase1.length() == 0 && phrase2.length() == 0) {
				showInputError("You must provide a response phrase");
				return false;
			}
			else if (hasSinglePlaceholder(phrase1) && hasSinglePlaceholder(phrase2)) {
				return true;
			}
			else {
				showInputError("The phrase must include a single % to designate where the variable element goes.");
				return false;
			}
		}
	}
	
	@Override
	protected void saveEdits() {
		// Preference values are decimal strings and are parsed back into the int fields.
		settings.metricType = Integer.parseInt(spokenTypePreference.getValue());
		settings.label = phrasePreference.getText().toString();
		settings.notes = phrase2Preference.getText().toString();
		// At trip end the frequency list is removed, so the limit is fixed at 0 (every time).
		if (parentActivity.appEnding) {
			settings.limit = 0;
		}
		else {
			settings.limit = Integer.parseInt(frequencyPreference.getValue());
		}
		settings.stepSize = Integer.parseInt(secondsPreference.getValue());
		// mode is updated only if the worst value parses; on NumberFormatException it keeps its
		// earlier value.
		try
		{
			settings.mode = Integer.parseInt(worstPreference.getValue());
		}
		catch(NumberFormatException ee) { }
		
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		spokenTypeNames = this.getResources().getStringArray(R.array.array_spoken_human);
		frequencyNames = this.getResources().getStringArray(R.array.array_frequency_human);
		secondsNames = this.getResources().getStringArray(R.array.array_seconds_human);
		worstMetricNames = getResources().getStringArray(R.array.array_worst_metric);
		worstImperialNames = getResources().getStringArray(R.array.array_worst_imprerial);
		
		addPreferencesFromResource(R.xml.spoken_prefs);

	    getArguments();
	    
	    parentActivity = (SpokenPreferencesActivity)getActivity();
	    
	    phrasePreference = (EditTextPreference) findPreference("textSpokenPhrase");
		phrase2Preference = (EditTextPreference) findPreference("textSpokenPhrase2");
		spokenTypePreference = (ListPreference) findPreference("listSpokenType");
		frequencyPreference = (ListPreference) findPreference("listSpokenFrequency");
		secondsPreference = (ListPreference) findPreference("listSpokenSeconds");
		worstPreference = (ListPreference) findPreference("listSpokenWorst");
		
		phrasePreference.setText(settings.label);
		phrasePreference.setSummary(displayOrUnassigned(settings.label));
		
		phrase2Preference.setText(settings.notes);
		phrase2Preference.setSummary(displayOrUnassigned(settings.notes));
		
		spokenTypePreference.setValue(Integer.toString(settings.metricType));
		// metricType, limit and stepSize index the label arrays directly, so each must be within
		// its array.
		spokenTypePreference.setSummary(spokenTypeNames[settings.metricType]);
		
		frequencyPreference.setValue(Integer.toString(settings.limit));
		frequencyPreference.setSummary(frequencyNames[settings.limit]);
		
		secondsPreference.setValue(Integer.toString(settings.stepSize));
		secondsPreference.setSummary(secondsNames[settings.stepSize]);
		
		// Entry values always come from array_worst, while the displayed entries follow the units:
		// metric, imperial in yards, or array_worst_imprerial.
		worstPreference.setEntryValues(R.array.array_worst);
		worstPreference.setValue(Integer.toString(settings.mode));
		
		// use proper header
		if (TrackerService.getInstance().trackSummary.isMetric()) {
			worstPreference.setEntries(R.array.array_worst_metric);
		}
		else if (TrackerService.getInstance().trackSummary.isImperial()) {
			worstPreference.setEntries(R.array.array_worst_imperial_yards);
			// In the yards case the imperial label array is swapped too, so summaries set by
			// updateDependentPrefs and SpokenWorstChangeListener match the list entries.
			worstImperialNames = getResources().getStringArray(R.array.array_worst_imperial_yards);
		}
		else {
			worstPreference.setEntries(R.array.array_worst_imprerial);
		}
		
		if (parentActivity.appEnding) {
			// replace default list with ones supported to speak only before end of trip
			spokenTypePreference.setEntries(R.array.array_end_spoken_human);
			spokenTypePreference.setEntryValues(R.array.array_end_spoken);
			
			// remove anything that does not support a frequency
			getPreferenceScreen().removePreference(frequencyPreference);
			getPreferenceScreen().removePreference(phrase2Preference);
		}
		
		phrasePreference.setOnPreferenceChangeListener(new SpokenTextChangeListener(this));
		phrase2Preference.setOnPreferenceChangeListener(new SpokenTextChangeListener(this));
		spokenTypePreference.setOnPreferenceChangeListener(new SpokenDefaultsChangeListener(this));
		frequencyPreference.setOnPreferenceChangeListener(new FrequencySummaryListener(this));
		secondsPreference.setOnPreferenceChangeListener(new SecondsSummaryListener(this));
		worstPreference.setOnPreferenceChangeListener(new SpokenWorstChangeListener(this));
		
		// Called with init true, so only visibility is set and the stored seconds and worst values
		// stay as loaded.
		updateDependentPrefs(true);
		
		
		
	}

}
