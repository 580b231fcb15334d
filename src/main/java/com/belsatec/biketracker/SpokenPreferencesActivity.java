/*
 * Editor screen for a spoken element. On create it sets the title and item name, chooses the
 * editor menu with help, shows a SpokenPreferencesFragment, and sets the inherited pendingCount;
 * onDestroy sets that count one lower. Its help item opens the ending-specific page when appEnding
 * is set and the general spoken-editor page otherwise, then falls through to the base menu
 * handling.
 */
package com.belsatec.biketracker;

import android.os.Bundle;
import android.view.MenuItem;

import java.util.HashMap;

public class SpokenPreferencesActivity extends PreferenceEditorActivity
{
	private int editorDepth=4;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle("Spoken Element");
		itemName="Spoken Element";
		menuResId=R.menu.standard_editor_with_help;
        SpokenPreferencesFragment fragment=new SpokenPreferencesFragment();
        showFragment(fragment);
        // pendingCount starts at editorDepth (4) on create and is left at 3 by onDestroy.
        pendingCount=editorDepth;
	}

	@Override
	protected void onDestroy()
	{
		pendingCount=(editorDepth-1);
		super.onDestroy();
	}

	@Override
	public boolean onMenuItemSelected(int featureId,MenuItem item)
	{		
		if (item.getItemId()==R.id.action_help)
		{
			HashMap<String,String> itemArgs=new HashMap<String,String>(1);
			if (appEnding)
				itemArgs.put("page","SpokenEditorEnding.htm");
			else
				itemArgs.put("page","SpokenEditor.htm");
			MainActivity.getInstance().launchActivity(WebViewActivity.class,1352,itemArgs);
		}		
		return(super.onMenuItemSelected(featureId,item));
	}
}
