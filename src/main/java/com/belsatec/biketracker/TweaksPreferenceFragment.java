/*
 * Settings screen for the spoken phrases and distance tweaks, loaded from a preference XML
 * resource. The static applyDefaults queues a fixed default string for each of the 23 tweak keys
 * on a caller-supplied editor, either only where a key is absent or over every key. The caller
 * must then commit the editor. onCreate looks up each tweak preference by key into a field, so
 * that the reset listener can refresh them, and wires the reset entry to a confirmation dialog.
 */
package com.belsatec.biketracker;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;

/**
 * The settings screen for the tweakable texts and distances, with a reset to the defaults.
 */
public class TweaksPreferenceFragment extends PrefsFragment {

    /**
     * Only queues edits; nothing is stored until the caller commits or applies the editor. With
     * allowOverwrite false, a key that already has a stored value keeps it; with true, as
     * ResetConfirmListener passes, all 23 keys get their defaults.
     */
    public static void applyDefaults(SharedPreferences sharedPreferences, SharedPreferences.Editor editor, boolean allowOverwrite) {

    	TweaksPreferenceFragment.putIfAbsent(sharedPreferences, editor, allowOverwrite, "textTweakAhead", "straight ahead");
		TweaksPreferenceFragment.putIfAbsent(sharedPreferences, editor, allowOverwrite, "textTweakBehind", "immediately behind you");
		TweaksPreferenceFragment.putIfAbsent(sharedPreferences, editor, allowOverwrite, "textTweakLeft", "to your left");
		TweaksPreferenceFragment.putIfAbsent(sharedPreferences, editor, allowOverwrite, "textTweakRight", "to your right");
		TweaksPreferenceFragment.putIfAbsent(sharedPreferences, editor, allowOverwrite, "textTweakDrifted", "You've drifted too far away from the course");
		TweaksPreferenceFragment.putIfAbsent(sharedPreferences, editor, allowOverwrite, "textTweakStillFollowing", "You are still successfully following the route");
		TweaksPreferenceFragment.putIfAbsent(sharedPreferences, editor, allowOverwrite, "textTweakGetBack", "Let's get you back on course");
		TweaksPreferenceFragment.putIfAbsent(sharedPreferences, editor, allowOverwrite, "textTweakWrongWay", "You have gone the wrong way. Turn around and return to the last instruction point");
		TweaksPreferenceFragment.putIfAbsent(sharedPreferences, editor, allowOverwrite, "textTweakPostWrongWay", "To get back to the route");
		TweaksPreferenceFragment.putIfAbsent(sharedPreferences, editor, allowOverwrite, "textTweakMissed", "You missed an instruction point");
		TweaksPreferenceFragment.putIfAbsent(sharedPreferences, editor, allowOverwrite, "textTweakMissedChunk", "You missed part of the route");
		TweaksPreferenceFragment.putIfAbsent(sharedPreferences, editor, allowOverwrite, "textTweakMissedTurn", "You missed the turn, but you\'re still on course");
		// Numeric tweaks are stored as strings because they are edited in text preferences;
		// anything reading them must parse the text, for example "1.1" for the turn factor.
		TweaksPreferenceFragment.putIfAbsent(sharedPreferences, editor, allowOverwrite, "textTweakComingUp", "150");
		TweaksPreferenceFragment.putIfAbsent(sharedPreferences, editor, allowOverwrite, "textTweakRepeatMax", "250");
		TweaksPreferenceFragment.putIfAbsent(sharedPreferences, editor, allowOverwrite, "textTweakRepeatMin", "50");
		TweaksPreferenceFragment.putIfAbsent(sharedPreferences, editor, allowOverwrite, "textTweakLongReminder", "1000");
		TweaksPreferenceFragment.putIfAbsent(sharedPreferences, editor, allowOverwrite, "textTweakDriftDistance", "75");
		TweaksPreferenceFragment.putIfAbsent(sharedPreferences, editor, allowOverwrite, "textTweakBackInRange", "50");
		// A single comma-separated string, here holding three words.
		TweaksPreferenceFragment.putIfAbsent(sharedPreferences, editor, allowOverwrite, "textTweakExceptions", "onto,on,at");
        TweaksPreferenceFragment.putIfAbsent(sharedPreferences, editor, allowOverwrite, "textTweakShortToLong", "1000");
        TweaksPreferenceFragment.putIfAbsent(sharedPreferences, editor, allowOverwrite, "textTweakTurnDistance", "20");
        TweaksPreferenceFragment.putIfAbsent(sharedPreferences, editor, allowOverwrite, "textTweakTightTurnDistance", "5");
        TweaksPreferenceFragment.putIfAbsent(sharedPreferences, editor, allowOverwrite, "textTweakTurnFactor", "1.1");
    }

    /**
     * References to the on-screen text preferences, filled in onCreate and read by
     * ResetConfirmListener to show reset values; they stay null until onCreate runs.
     */
    EditTextPreference aheadPref = null;
    EditTextPreference behindPref = null;
    EditTextPreference leftPref = null;
    EditTextPreference rightPref = null;
    EditTextPreference driftedPref = null;
    EditTextPreference stillFollowingPref = null;
    EditTextPreference getBackPref = null;
    EditTextPreference wrongWayPref = null;
    EditTextPreference postWrongWayPref = null;
    EditTextPreference missedPref = null;
    EditTextPreference missedChunkPref = null;
    EditTextPreference missedTurnPref = null;
    EditTextPreference comingUpPref = null;
    EditTextPreference repeatMaxPref = null;
    EditTextPreference repeatMinPref = null;
    EditTextPreference longReminderPref = null;
    EditTextPreference driftDistancePref = null;
    EditTextPreference backInRangePref = null;
    EditTextPreference exceptionsPref = null;
    EditTextPreference shortToLongPref = null;
    EditTextPreference turnDistancePref = null;
    EditTextPreference tightTurnDistancePref = null;
    EditTextPreference turnFactorPref = null;

    /**
     * The reset entry, whose click opens the confirmation dialog.
     */
    private Preference resetPref = null;
    
    /**
     * Adds the default only when overwriting is allowed or the key has no stored value. contains
     * checks the stored preferences, not the editor's pending changes, so a key put earlier in the
     * same batch still counts as absent.
     */
    private static void putIfAbsent(SharedPreferences sharedPreferences, SharedPreferences.Editor editor, boolean allowOverwrite, String key, String defaultValue) {
    	if (allowOverwrite || !sharedPreferences.contains(key)) {
    		editor.putString(key, defaultValue);
    	}
    }

    /**
     * The preference XML must define every key looked up below. Each result is cast to
     * EditTextPreference: a key of another type throws ClassCastException, and a missing key
     * leaves its field null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first, because findPreference only finds preferences already added to this
        // screen.
        this.addPreferencesFromResource(R.xml.rwg_tweaks);
        getArguments();

    	this.aheadPref = (EditTextPreference) findPreference("textTweakAhead");
    	this.behindPref = (EditTextPreference) findPreference("textTweakBehind");
    	this.leftPref = (EditTextPreference) findPreference("textTweakLeft");
    	this.rightPref = (EditTextPreference) findPreference("textTweakRight");
    	this.driftedPref = (EditTextPreference) findPreference("textTweakDrifted");
    	this.stillFollowingPref = (EditTextPreference) findPreference("textTweakStillFollowing");
    	this.getBackPref = (EditTextPreference) findPreference("textTweakGetBack");
    	this.wrongWayPref = (EditTextPreference) findPreference("textTweakWrongWay");
    	this.postWrongWayPref = (EditTextPreference) findPreference("textTweakPostWrongWay");
    	this.missedPref = (EditTextPreference) findPreference("textTweakMissed");
    	this.missedChunkPref = (EditTextPreference) findPreference("textTweakMissedChunk");
    	this.missedTurnPref= (EditTextPreference) findPreference("textTweakMissedTurn");
    	this.comingUpPref = (EditTextPreference) findPreference("textTweakComingUp");
    	this.repeatMaxPref = (EditTextPreference) findPreference("textTweakRepeatMax");
    	this.repeatMinPref = (EditTextPreference) findPreference("textTweakRepeatMin");
    	this.longReminderPref = (EditTextPreference) findPreference("textTweakLongReminder");
    	this.driftDistancePref = (EditTextPreference) findPreference("textTweakDriftDistance");
    	this.backInRangePref = (EditTextPreference) findPreference("textTweakBackInRange");
    	this.exceptionsPref = (EditTextPreference) findPreference("textTweakExceptions");
        this.shortToLongPref = (EditTextPreference) findPreference("textTweakShortToLong");
        this.turnDistancePref = (EditTextPreference) findPreference("textTweakTurnDistance");
        this.tightTurnDistancePref = (EditTextPreference) findPreference("textTweakTightTurnDistance");
        this.turnFactorPref = (EditTextPreference) findPreference("textTweakTurnFactor");

    	// The XML must contain prefTweakReset, since the listener is set on the result without a
    	// null check.
    	this.resetPref = this.findPreference("prefTweakReset");
    	this.resetPref.setOnPreferenceClickListener(new ResetTweaksClickListener(this));
    }
}
