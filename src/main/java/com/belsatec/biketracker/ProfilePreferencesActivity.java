/*
 * Profile editor screen showing a ProfileEditorFragment over the static
 * ProfileEditorFragment.profile, which ProfileActivity sets before starting it. While open it sets
 * PreferenceEditorActivity.pendingCount to 2, lowers it to 1 on destroy, and sends help to the
 * profile editor page.
 */
package com.belsatec.biketracker;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.HashMap;

public class ProfilePreferencesActivity extends PreferenceEditorActivity {

	/**
	 * While the editor is open, pendingCount is editorDepth (2); on destroy it drops to 1, the
	 * value the profile list sets.
	 */
	private int editorDepth = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setTitle("Edit Profile");
		itemName = "Profile";
		menuResId = R.menu.standard_editor_with_help;

		showFragment(new ProfileEditorFragment());
		
		PreferenceEditorActivity.pendingCount = editorDepth;
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		super.onCreateOptionsMenu(menu);
		
		// For a duplicate, the fragment is enabled and refreshed when the menu is built, before
		// any field has been edited.
		if (ProfileEditorFragment.profile.isCopy) {
			fragment.enabled = true;
			fragment.refresh();
		}
		
		// Returns true whatever super returns, so the menu is always displayed.
		return true;
		
	}
	
	@Override
	protected void onDestroy() {
		PreferenceEditorActivity.pendingCount = editorDepth - 1;
		super.onDestroy();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		switch (item.getItemId()) {
		case R.id.action_help:
			HashMap<String,String> params = new HashMap<String,String>(1);
			params.put("page", "ProfileEditor.htm");
			MainActivity.getInstance().launchActivity(WebViewActivity.class, 1352, params);
			break;
			
		}
		
		return super.onMenuItemSelected(featureId, item);
	}	

}
