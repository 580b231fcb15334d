/*
 * Lists installed apps so the user can choose which ones QuietAppsManager treats as quiet, with
 * quiet apps first. Each resume shows a busy overlay and starts a QuietAppsLoadThread unless a
 * scan is already running. loadInstalledApps fills scannedApps, and applyScanResults copies that
 * into enabledApps, which backs the adapter, then hides the overlay. Choices are saved on back
 * press.
 */
package com.belsatec.biketracker;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class QuietAppsActivity extends Activity {

	private ListView listView;
	private QuietAppsAdapter adapter = null;
	/**
	 * Rows shown by the adapter, each a list of two strings: label and package name.
	 */
	private ArrayList enabledApps = null;
	/**
	 * Staging list filled by loadInstalledApps; the adapter's list changes only when
	 * applyScanResults copies this one over.
	 */
	private ArrayList scannedApps = null;
	/**
	 * Stops onResume from starting a second scan; only applyScanResults clears it.
	 */
	private boolean scanning = false;
	/**
	 * Created with the activity, so it is bound to the main thread's looper.
	 */
	final Handler handler = new Handler();
	
	private ProgressOverlay busyIndicator = null;
	
	final Runnable refreshRunnable = new QuietAppsRefreshRunnable(this);
	
	/**
	 * Notifies the adapter, so it must run on the UI thread. Emptying scannedApps lets the next
	 * scan start fresh.
	 */
	static void applyScanResults(QuietAppsActivity parent) {
		
		parent.enabledApps.clear();
		parent.enabledApps.addAll(parent.scannedApps);
		parent.scannedApps.clear();
		parent.adapter.notifyDataSetChanged();
		parent.busyIndicator.reset(false);
		parent.scanning = false;
		
	}
	
	
	public void loadInstalledApps() {
		scannedApps.clear();
		
	    PackageManager packageManager = getPackageManager();
	    List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

	    // Each entry is joined as "label`package", so a plain string sort orders by label. Below
	    // it is split back on the backquote, e.g. "Maps`com.example.maps" gives "Maps" and
	    // "com.example.maps".
	    java.util.ArrayList<String> enableds = new java.util.ArrayList<String>();
	    java.util.ArrayList<String> nots = new java.util.ArrayList<String>();
	    
	    for (int i = 0; i < packages.size(); i++) {
	    	if (QuietAppsManager.getInstance().isQuiet(packages.get(i).packageName)) {
	    		enableds.add(packageManager.getApplicationLabel(packages.get(i)).toString() + "`" + packages.get(i).packageName);
	    	}
	    	else {
	    		nots.add(packageManager.getApplicationLabel(packages.get(i)).toString() + "`" + packages.get(i).packageName);
	    	}
	    }
	    
	    // The two groups are sorted separately, then quiet apps are appended before the rest, so
	    // they lead the list.
	    Collections.sort(enableds);
	    Collections.sort(nots);
	    
	    for (int i = 0; i < enableds.size(); i++) {
	    	java.util.ArrayList<String> x = new java.util.ArrayList<String>();
	    	String[] p = enableds.get(i).split("`");
	    	x.add(p[0]);
	    	x.add(p[1]);
	    	scannedApps.add(x);
	    }
	    
	    for (int i = 0; i < nots.size(); i++) {
	    	java.util.ArrayList<String> x = new java.util.ArrayList<String>();
	    	String[] p = nots.get(i).split("`");
	    	x.add(p[0]);
	    	x.add(p[1]);
	    	scannedApps.add(x);
	    }
	    
	}
	
	@Override
	public void onBackPressed() {
		// Writes the manager's current choices before the activity finishes.
		QuietAppsManager.getInstance().save(this);
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quiet_apps);
		
		busyIndicator = new ProgressOverlay(this);
		
		listView = (ListView)this.findViewById(R.id.listQuietApps);
		
		// On a fresh instance the lists are null, so both lists and the adapter over enabledApps
		// are created here.
		if (enabledApps == null) {
			enabledApps = new ArrayList();
			scannedApps = new ArrayList();
			adapter = new QuietAppsAdapter(this, enabledApps);
		}
		
		listView.setAdapter(adapter);
		
		setTitle("Select Quiet Apps");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try{
			getMenuInflater().inflate(R.menu.help_only, menu);
		}
		catch(Exception ee) {}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		switch (item.getItemId()) {
		case R.id.action_help:
			HashMap<String,String> params = new HashMap<String,String>(1);
			params.put("page", "QuietApps.htm");
			MainActivity.getInstance().launchActivity(WebViewActivity.class, 1352, params);
			break;
			
		}
		
		return super.onMenuItemSelected(featureId, item);
	}	
	
	@Override
	protected void onResume() {
		
		// Shows the busy overlay and rescans on every resume, so installs made since the last scan
		// appear. A scan still running fills the list for this resume too; a second thread would
		// fill scannedApps alongside it.
		busyIndicator.reset(true);
		
		if (!scanning) {
			scanning = true;
			final QuietAppsLoadThread thread = new QuietAppsLoadThread(this);
			thread.start();
		}
		
		super.onResume();
		
	}
	
}
