/*
 * Lists tracking profiles taken from TrackerService's settings and lets the user edit, add,
 * duplicate, delete or select one. Each row is a list of three strings (name, "1" or "" for
 * default, and id) that refreshProfiles rebuilds from profiles.items. An edit hands a profile
 * through the static ProfileEditorFragment.profile to ProfilePreferencesActivity, and
 * onActivityResult reads it back when the result code is 6666. onCreate sets the static instance
 * and PreferenceEditorActivity's pending fields, and onDestroy resets those fields.
 */
package com.belsatec.biketracker;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import app.base.core.util.Util;

public class ProfileActivity extends ListActivityBase {

	private static ProfileActivity instance;
	public ProfileList profiles = null;
	/**
	 * Position of the profile being edited or duplicated; onActivityResult writes a saved existing
	 * profile back at this index.
	 */
	private int editIndex = 0;
	
	private void refreshProfiles() {
		
		// The backing list is sorted first, and rows are then rebuilt in the order getProfile
		// returns them, so a row index is used as the profile index for edits.
		Collections.sort(profiles.items);
		items.clear();
		for (int i = 0; i < profiles.size(); i++) {
			ProfileSettings s = profiles.getProfile(i);
			ArrayList<String> row = new ArrayList<String>();
			
			row.add(s.name);
			
			// Column 1 marks the default profile: "1" when defaultEnabled is set, otherwise empty.
			// ProfileListAdapter shows the icon only when this column is non-empty.
			if (s.defaultEnabled) {
				row.add("1");
			}
			else {
				row.add("");
			}
			
			// Column 2 keeps the id as text; the delete action parses it back with
			// Integer.parseInt.
			row.add(Integer.toString(s.id));
			
			items.add(row);
		}
		
		adapter.notifyDataSetChanged();
		
	}

	public static ProfileActivity getInstance() {
		return instance;
	}
	
	@Override
	protected BaseAdapter createAdapter() {
		return new ProfileListAdapter(this, items, R.layout.row_profile);
	}
	
	@Override
	protected String getItemTitle(int position) {
		ArrayList<String> item = items.get(position);
		return item.get(0);
	}
	
	@Override
	protected void onItemClicked(int index) {
		editProfile(index);
	}
	
	@Override
	protected void onSaveComplete() {
		profiles.saveProfiles(this);
	}
	
	public void editProfile(int index) {
		editIndex = index;
		// The editor gets a new ProfileSettings built from the chosen profile through the static
		// field, and editIndex records where to put it back.
		ProfileEditorFragment.profile = new ProfileSettings(profiles.getProfile(index));
		Intent intent = new Intent(getApplicationContext(), ProfilePreferencesActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// onActivityResult ignores the request code 4342 and acts only on the result code.
		startActivityForResult(intent, 4342);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only result code 6666 applies the edit; any other result leaves the profiles and rows
		// unchanged.
		if (resultCode == 6666) {
			// A negative id marks a profile from add or duplicate. It is given an id and appended,
			// and the rows are then resorted and rebuilt.
			if (ProfileEditorFragment.profile.id < 0) {
				// new
				ProfileEditorFragment.profile.assignNewId();
				profiles.items.add(ProfileEditorFragment.profile);
				refreshProfiles();
			}
			else {
				// saved
				items.get(editIndex).set(0, ProfileEditorFragment.profile.name);
				// An existing profile replaces the entry at editIndex, and only the row's name
				// column is updated. Nothing is resorted on this path.
				profiles.items.set(editIndex, ProfileEditorFragment.profile);
				adapter.notifyDataSetChanged();
			}
			setEditing(true);
		}
				
		super.onActivityResult(requestCode, resultCode, data);
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		instance = this;
		
		menuResId = R.menu.profile;
		contextResId = R.menu.popup_profile;
		itemName = "Profiles";
		setTitle(itemName);
		
		setupList(R.id.listProfile, 0);
		
		// Holds the same ProfileList object as the service, so edits made here are seen there;
		// onSaveComplete writes it out.
		profiles = TrackerService.getInstance().settings;
		this.refreshProfiles();
		
		// One editor level is open. ProfilePreferencesActivity raises this to 2 and drops it back
		// to 1, and onDestroy clears it.
		PreferenceEditorActivity.pendingCount = 1;
	}
	
	@Override
	protected void onDestroy() {
		// These statics outlive the activity, so they are reset here for the next editing session.
		PreferenceEditorActivity.pendingCount = 0;
		PreferenceEditorActivity.pendingIndex = -1;
		PreferenceEditorActivity.skipPrompt = false;
		super.onDestroy();
	}
	
	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
	
		switch (item.getItemId()) {
		case R.id.action_edit:
			
			// sel is the base list's current selection.
			editProfile(sel);
			
			return true;
			
		case R.id.action_add:
			
			// Whether this new profile is appended depends on onActivityResult's id < 0 check.
			ProfileEditorFragment.profile = new ProfileSettings(false); 
			
			Intent intent = new Intent(getApplicationContext(), ProfilePreferencesActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 4342);
			
			return true;
			
		case R.id.action_duplicate:
			// editIndex is set, but the id of -1 makes onActivityResult append the copy instead of
			// overwriting. The copy never starts as default, and isCopy makes the editor enable
			// itself at once.
			this.editIndex = sel;
			ProfileEditorFragment.profile = new ProfileSettings(profiles.getProfile(sel));
			ProfileEditorFragment.profile.name = ProfileEditorFragment.profile.name + " - Copy";
			ProfileEditorFragment.profile.id = -1;
			ProfileEditorFragment.profile.isCopy = true;
			ProfileEditorFragment.profile.defaultEnabled = false;
			
			intent = new Intent(getApplicationContext(), ProfilePreferencesActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 4342);
			
			return true;
			
		case R.id.action_delete:
			
			final String name = items.get(this.sel).get(0);
			// The id is read from column 2 of the row and handed to ProfileDeleteClickListener
			// together with the dialog.
			final int id = Integer.parseInt(items.get(sel).get(2));
			
			final AlertDialog ad = Util.showMessageBox(
					"Are you sure you want to delete this Profile?",
					Util.format("Delete \"%0\"", name), 
					this, 
					true, 
					"Yes", null, "No", null, 
					"", null);
			
			Button b = ad.getButton(AlertDialog.BUTTON_POSITIVE); 
			// Replaces the positive button's handler so deletion runs only through
			// ProfileDeleteClickListener.
			b.setOnClickListener(new ProfileDeleteClickListener(this, ad, id));
			
			return true;
			
		case R.id.action_set_current:
			
			int index = sel;
			
			profiles.selectProfile(index, this);
			
			// The rows are rebuilt so that any change selectProfile made to the profiles is shown.
			refreshProfiles();
			
			break;
			
		case R.id.action_help:
			HashMap<String,String> params = new HashMap<String,String>(1);
			params.put("page", "ProfilesEditor.htm");
			MainActivity.getInstance().launchActivity(WebViewActivity.class, 1352, params);
			break;
			
		}
		
		// Cases that break rather than return also reach the superclass handler.
		return super.onMenuItemSelected(featureId, item);		
				
	}

}
