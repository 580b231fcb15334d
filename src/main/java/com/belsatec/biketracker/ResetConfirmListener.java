/*
 * Handles the Yes button of the reset dialog. It closes the dialog and writes every tweak default
 * back into the app's default shared preferences. It then copies the stored strings into the tweak
 * fragment's text preferences so the open screen shows the reset values. The fragment is reached
 * through the owning click listener.
 */
package com.belsatec.biketracker;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

class ResetConfirmListener implements View.OnClickListener {
	ResetConfirmListener(ResetTweaksClickListener owner, AlertDialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}
	
	final ResetTweaksClickListener owner;
	final AlertDialog dialog;

	@Override
	public void onClick(View v) {
		// Closed here by hand, because this listener replaced the button's own handling and so the
		// dialog does not close by itself.
		dialog.dismiss();
		
		// The default shared preferences are the same store the tweak screen's preferences read
		// and write.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(owner.fragment.getActivity().getApplicationContext());
		SharedPreferences.Editor editor = sharedPreferences.edit();

		// Passing true overwrites every tweak key with its default, including keys the user has
		// already changed.
		TweaksPreferenceFragment.applyDefaults(sharedPreferences, editor, true);
		// After commit returns, the stored values hold the defaults, so the getString reads below
		// return them.
		editor.commit();
		
		// setText changes the shown text and also stores it. The empty fallback is never used
		// here, because the reset above just wrote each of these 23 keys.
		owner.fragment.aheadPref.setText(sharedPreferences.getString("textTweakAhead", ""));
		owner.fragment.behindPref.setText(sharedPreferences.getString("textTweakBehind", ""));
		owner.fragment.leftPref.setText(sharedPreferences.getString("textTweakLeft", ""));
		owner.fragment.rightPref.setText(sharedPreferences.getString("textTweakRight", ""));
		owner.fragment.driftedPref.setText(sharedPreferences.getString("textTweakDrifted", ""));
		owner.fragment.stillFollowingPref.setText(sharedPreferences.getString("textTweakStillFollowing", ""));
		owner.fragment.getBackPref.setText(sharedPreferences.getString("textTweakGetBack", ""));
		owner.fragment.wrongWayPref.setText(sharedPreferences.getString("textTweakWrongWay", ""));
		owner.fragment.postWrongWayPref.setText(sharedPreferences.getString("textTweakPostWrongWay", ""));
		owner.fragment.missedPref.setText(sharedPreferences.getString("textTweakMissed", ""));
		owner.fragment.missedChunkPref.setText(sharedPreferences.getString("textTweakMissedChunk", ""));
		owner.fragment.missedTurnPref.setText(sharedPreferences.getString("textTweakMissedTurn", ""));
		owner.fragment.comingUpPref.setText(sharedPreferences.getString("textTweakComingUp", ""));
		owner.fragment.repeatMaxPref.setText(sharedPreferences.getString("textTweakRepeatMax", ""));
		owner.fragment.repeatMinPref.setText(sharedPreferences.getString("textTweakRepeatMin", ""));
		owner.fragment.longReminderPref.setText(sharedPreferences.getString("textTweakLongReminder", ""));
		owner.fragment.driftDistancePref.setText(sharedPreferences.getString("textTweakDriftDistance", ""));
		owner.fragment.backInRangePref.setText(sharedPreferences.getString("textTweakBackInRange", ""));
		owner.fragment.exceptionsPref.setText(sharedPreferences.getString("textTweakExceptions", ""));
		owner.fragment.shortToLongPref.setText(sharedPreferences.getString("textTweakShortToLong", ""));
		owner.fragment.turnDistancePref.setText(sharedPreferences.getString("textTweakTurnDistance", ""));
		owner.fragment.tightTurnDistancePref.setText(sharedPreferences.getString("textTweakTightTurnDistance", ""));
		owner.fragment.turnFactorPref.setText(sharedPreferences.getString("textTweakTurnFactor", ""));
	}
}
