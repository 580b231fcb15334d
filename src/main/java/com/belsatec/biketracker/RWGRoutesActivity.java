/*
 * Lists a user's routes fetched from RideWithGPS and lets the user load one or delete its local
 * .rwg copy. onCreate sends one RwgUserTask request for the user's routes.json. onRequestParsed
 * turns the "results" array into RemoteRoute objects, and refreshList sorts them and rebuilds the
 * string rows the adapter shows. Picking a route returns its id to the caller. Route strings are
 * kept in the saved instance state so the list survives recreation.
 */
package com.belsatec.biketracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.base.core.util.Util;

public class RWGRoutesActivity
extends Activity
implements RequestListener
{
	public RouteListAdapter adapter=null;
	/**
	 * Rows parallel the sorted routes after each refreshList: index 0 is the name, 1 the distance
	 * text, 2 the route id, and 3 a local-file flag that is only added when the file exists.
	 */
	public ArrayList<ArrayList<String>> rows=null;
	private ListView routeList;
	/**
	 * Row of the last long-pressed item; onCreateContextMenu sets it and onContextItemSelected
	 * reads it.
	 */
	private int selectedIndex;

	/**
	 * Scratch list refilled in onSaveInstanceState, and replaced by the restored list in onCreate.
	 */
	private ArrayList<String> savedNames; 
	private ArrayList<RemoteRoute> routes;

	private ProgressOverlay progress=null;
	
	/**
	 * Pending fetch, kept so onDestroy can cancel it; either callback clears it once the request
	 * ends.
	 */
	private RwgUserTask routeRequest=null;
	
	public RWGRoutesActivity()
	{
		selectedIndex=0;
		savedNames=new ArrayList<String>();
		routes=new ArrayList<RemoteRoute>();
	}
	
	/**
	 * Parses the route id from column 2 of the row, returns it as the "id" extra with RESULT_OK,
	 * and closes the activity.
	 */
	final void returnSelected(int position)
	{
		Intent iReturn=new Intent();
		iReturn.putExtra("id", Integer.parseInt(rows.get(position).get(2)));
		setResult(RESULT_OK,iReturn);
		finish();
	}
	
	/**
	 * Sets the shared static mode, stores it as routeSort so onCreate restores it on later
	 * launches, and re-sorts through refreshList; the menu uses 0 for name and 1 for date.
	 */
	private void setSortOrder(int newMode)
	{
		RemoteRoute.sortMode=newMode;
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("routeSort",RemoteRoute.sortMode).apply();
		refreshList();
	}
	
	@Override
	public void onRequestFinished(RwgUserTask task,String content,boolean hostUnresolved,String rootKey)
	{
		progress.reset(false);
		routeRequest=null;
	}
	
	@Override
	public void onRequestParsed(JSONObject json,RwgUserTask task,String name,NamedItem request)
	{
		progress.reset(false);
		// Only a "results" key fills the list; any other key just clears the overlay and the
		// pending request.
		if (name.equals("results"))
		{
			try
			{
				// The list is cleared before parsing, so a JSONException partway through leaves
				// only the routes already parsed and skips the refresh.
				routes.clear();			
				JSONArray array=json.getJSONArray(name);
				for (int c=0;c<array.length();c++)
				{
					RemoteRoute route=new RemoteRoute(array.getJSONObject(c));
					routes.add(route);
				}
				refreshList();			
			}
			catch (JSONException e)
			{				
			}
		}
		routeRequest=null;		
	}
	
	public void refreshList()
	{
		// Rows are rebuilt from scratch each time, so their order follows the freshly sorted
		// routes.
		rows.clear();
		Collections.sort(routes);		
		for (int c=0;c<routes.size();c++)
		{
			RemoteRoute route=routes.get(c);
			ArrayList<String> data=new ArrayList<String>();
			data.add(route.routeName);
			// Distance is held in km; the imperial display divides by 1.60934, so for example
			// 16.0934 km shows as about 10 miles.
			if (TrackerService.getInstance().trackSummary.isMetric())
				data.add(Util.formatDecimals("%0 km",1,route.distanceKm));
			else
				data.add(Util.formatDecimals("%0 miles",1,route.distanceKm/1.60934));
			data.add(Util.format("%0",route.routeId));
			// rwgFolder is joined without a separator, so it must already end with one.
			File file=new File(MainActivity.getInstance().rwgFolder+route.routeName+".rwg");
			// Only rows with a saved local copy get this fourth entry; the others hold three.
			if (file.exists()) data.add("1");
			rows.add(data);
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Uses the row that onCreateContextMenu recorded when the menu opened.
		ArrayList<String> data=rows.get(selectedIndex);				
		String name=data.get(0);
		switch (item.getItemId())
		{
			case R.id.action_load :
				returnSelected(selectedIndex);
				break;
			case R.id.action_delete :
				File file=new File(MainActivity.getInstance().rwgFolder+name+".rwg");
				// After deleting the file, only this row's flag is set to "0" and the adapter is
				// told to redraw, with no full refresh.
				if (file.exists())
				{
					file.delete();
					rows.get(selectedIndex).set(3,"0");
					adapter.notifyDataSetChanged();
				}
				break;
		}
		return super.onContextItemSelected(item);
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_files);
		
		// The sort mode is restored before any refreshList call sorts the routes.
		RemoteRoute.sortMode=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("routeSort",0);
		progress=new ProgressOverlay(this);
		
		// On recreation, routes are rebuilt from their saved strings so the list can be filled
		// before the new request returns.
		if (savedInstanceState!=null)
		{
			progress.restoreState(savedInstanceState);
			routes.clear();
			savedNames=savedInstanceState.getStringArrayList("names");
			for (int c=0;c<savedNames.size();c++)
			{
				RemoteRoute route=new RemoteRoute(savedNames.get(c));
				routes.add(route);
			}			
		}
		
		routeList = (ListView) findViewById(R.id.listFiles);
		// Rows and adapter are created once per instance and then attached to the list.
		if (rows==null)
		{
			rows=new ArrayList<ArrayList<String>>();
			adapter=new RouteListAdapter(this,rows);
		}
		routeList.setAdapter(adapter);
		
		routeList.setOnItemClickListener(new RouteItemClickListener(this));
		
		setTitle("Routes on RideWithGPS");
		
		// Uses reflection to clear ViewConfiguration's hidden permanent-menu-key flag, so menu
		// handling acts as if the device has no menu key; any failure is ignored.
		try 
		{
		    ViewConfiguration config = ViewConfiguration.get(this);
		    Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
		    if (menuKeyField != null)
		    {
		        menuKeyField.setAccessible(true);
		        menuKeyField.setBoolean(config, false);
		    }
		} 
		catch (Exception ex) 
		{
		    // Ignore
		}		

		registerForContextMenu(routeList);
		
		// The overlay stays up until one of the request callbacks resets it.
		progress.reset(true);
		
		// Asks for the routes of SharedState.userId starting at offset 0; results come back
		// through this activity's RequestListener methods.
		routeRequest=new RwgUserTask(this,Util.format("users/%0/routes.json",SharedState.userId),"route");
		routeRequest.addParam("offset","0");
		routeRequest.execute();
		Util.log("Create New Task");
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu,View v,ContextMenu.ContextMenuInfo menuInfo)
	{
		// Only the route list gets this menu; Delete is disabled when no local file exists,
		// matching the check in the delete handler.
		if (v.getId()==R.id.listFiles)
		{
			AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo) menuInfo;
			selectedIndex=info.position;
			MenuInflater inflater=getMenuInflater();
			inflater.inflate(R.menu.popup_rwg,menu);
			ArrayList<String> data=rows.get(selectedIndex);				
			String name=data.get(0);
			menu.setHeaderTitle(name);
			File file=new File(MainActivity.getInstance().rwgFolder+name+".rwg");
			if (!file.exists())
			{
				MenuItem deleteItem=menu.findItem(R.id.action_delete);
				if (deleteItem!=null) deleteItem.setEnabled(false);
			}			
		}			
		super.onCreateContextMenu(menu,v,menuInfo);		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.routes,menu);
		return true;
	}
	
	@Override
	protected void onDestroy()
	{
		unregisterForContextMenu(routeList);
		// A request still pending is cancelled here; requests that have finished have already
		// cleared this field.
		if (routeRequest!=null)
		{
			routeRequest.cancelRequest();
			routeRequest=null;
		}		
		super.onDestroy();
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		HashMap<String, String> itemArgs;
			
		switch(item.getItemId())
		{
			case (R.id.action_help) :
				itemArgs=new HashMap<String,String>(1);
				itemArgs.put("page","RWGRoutes.htm");
				MainActivity.getInstance().launchActivity(WebViewActivity.class,1352,itemArgs);
				break;
			case (R.id.action_sort_by_date) :
				setSortOrder(1);
				break;
			case (R.id.action_sort_by_name) :
				setSortOrder(0);
				break;			
		}		
        return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		// Rows are rebuilt on every resume so the local-file flags match the files as they are
		// now.
		refreshList();		
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle bundle)
	{
		progress.saveState(bundle);
		savedNames.clear();
		// Each route is saved through toString, which onCreate passes back to the
		// RemoteRoute(String) constructor.
		for (int c=0;c<routes.size();c++) savedNames.add(routes.get(c).toString());		
		bundle.putStringArrayList("names",savedNames);		
		super.onSaveInstanceState(bundle);
	}
}
