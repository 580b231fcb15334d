/*
 * Adapts a list of apps to rows with a checkbox and a label, where index 0 of each item is the
 * label and index 1 the package name. Each row's checked state comes from QuietAppsManager. Click
 * listeners on the label and on the checkbox receive this adapter and the row holder. A
 * holder-to-package map links a recycled row to the item it currently shows.
 */
package com.belsatec.biketracker;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class QuietAppsAdapter extends BaseAdapter {
	private Activity activity;
	public ArrayList items; // ArrayList of ArrayList of String for labels and package names
	/**
	 * Keyed by holder, so it has one entry per created row, not per item, and each rebind
	 * overwrites that row's entry.
	 */
	private HashMap holderToPackage = new HashMap();

	public QuietAppsAdapter(Activity activity, ArrayList items) {
		this.activity = activity;
		this.items = items;
	}

	/**
	 * Looks up the package the holder shows now, adds it to or removes it from the quiet set, then
	 * sets the checkbox so the view matches the manager.
	 */
	static void setRowChecked(QuietAppsAdapter adapter, CheckBoxRowHolder holder, boolean isChecked) {
		String packageName = (String)adapter.holderToPackage.get(holder);
		if (isChecked)
			QuietAppsManager.getInstance().add(packageName);
		else
			QuietAppsManager.getInstance().remove(packageName);
		holder.checkBox.setChecked(isChecked);
	}		


	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}
	
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		LayoutInflater inflater = activity.getLayoutInflater();
		CheckBoxRowHolder holder = null;
		
		if (view == null) {
			view = inflater.inflate(R.layout.row_quiet_apps, null);
			holder = new CheckBoxRowHolder(this, null);
			holder.checkBox = (CheckBox)view.findViewById(R.id.checkIgnore);
			holder.label = (TextView)view.findViewById(R.id.textAppName);
			view.setTag(holder);
			// Listeners are attached only when a row is created. On reuse they stay in place while
			// the holder's package entry changes underneath them.
			holder.label.setOnClickListener(new CheckBoxToggleListener(this, holder));
			holder.checkBox.setOnClickListener(new CheckBoxSetListener(this, holder));
		}
		else {
			holder = (CheckBoxRowHolder)view.getTag();
		}

		ArrayList item = (ArrayList)items.get(position);
		holder.checkBox.setChecked(QuietAppsManager.getInstance().isQuiet((String)item.get(1)));
		holder.label.setText((String)item.get(0));
		// This must run on every bind, new or recycled, so that a reused row maps to the package
		// it now displays.
		holderToPackage.put(holder, item.get(1));
		return view;
	}
	
}
