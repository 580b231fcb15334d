/*
 * Hosts the settings screen. onCreate puts a SettingsFragment in place of the window's content
 * view. The options menu holds only a help item, which opens the Settings help page through
 * MainActivity's launcher.
 */
package com.belsatec.biketracker;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuItem;

import java.util.HashMap;

public class PreferencesActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		
		super.onCreate(savedInstanceState);
		
		// load the preferences into this activity
		PreferenceFragment fragment = new SettingsFragment();
		// The fragment gets an empty argument bundle, and replacing android.R.id.content makes it
		// fill the activity's content area.
		fragment.setArguments(new Bundle());
		getFragmentManager().beginTransaction()
		.replace(android.R.id.content, fragment)
		        .commit();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		try
		{
			// Any exception from inflating the help menu is ignored, and the superclass result is
			// returned either way.
			getMenuInflater().inflate(R.menu.help_only, menu);
		}
		catch(Exception ee) {
			
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		switch (item.getItemId()) {
		case R.id.action_help:
			HashMap<String,String> params = new HashMap<String,String>(1);
			params.put("page", "Settings.htm");
			// Request code 1352 and the page parameter go to MainActivity's launcher. The item
			// then still reaches the superclass handler.
			MainActivity.getInstance().launchActivity(WebViewActivity.class, 1352, params);
			break;
			
		}
		
		return super.onMenuItemSelected(featureId, item);
	}

}
