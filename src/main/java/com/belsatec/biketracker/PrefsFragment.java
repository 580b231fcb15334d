/*
 * Preference screen whose enabled state drives the host activity's accept action: enabling shows
 * it and disabling hides it. On enable it also clamps the activity's shared pendingIndex into
 * 0..pendingCount. Once the view is built, it strips the list padding.
 */
package com.belsatec.biketracker;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.base.core.util.Util;

public class PrefsFragment extends PreferenceFragment {

	protected boolean enabled = false;
	protected ListView listView = null;

	public void setEnabled(boolean value) {
		enabled = value;
		if (value) {
			refresh();
		}
		else {
			// Any failure is swallowed here, for example when the fragment is detached or the host
			// is another activity type.
			try {
				((PreferenceEditorActivity)getActivity()).hideAcceptAction();
			}
			catch (Exception e) {
				// ignore
			}
		}
		// Example: with pendingCount 3, a pendingIndex of -1 or 5 becomes 3, while 0 through 3
		// stay unchanged.
		if (value) {
			if (PreferenceEditorActivity.pendingIndex < 0
			    || PreferenceEditorActivity.pendingIndex > PreferenceEditorActivity.pendingCount) {
				PreferenceEditorActivity.pendingIndex = PreferenceEditorActivity.pendingCount;
			}
		}
	}

	protected boolean canSave() {
		return true;
	}


	protected void saveEdits() {
	}


	protected void refresh() {
		try {
			((PreferenceEditorActivity)getActivity()).showAcceptAction();
		}
		catch (Exception e) {
			// Unlike hiding, a failure to show is logged rather than ignored.
			Util.log("Error: %0", e.getMessage());
		}
	}


	protected boolean showInputError(String format, Object... args) {
		Util.showMessage(Util.format(format, args), "Input Error", getActivity());
		// Always returns false, so a caller can return this result straight from a failed check.
		return false;
	}


	@Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// onCreateView must have run before listView is read; until then it is null.
		listView = ((ListView)view.findViewById(android.R.id.list));
		listView.setPadding(0, 0, 0, 0);
		return view;
	}

}
