/*
 * Passes the tapped row's position to the routes activity's returnSelected; the clicked view and
 * row id are not used.
 */
package com.belsatec.biketracker;

import android.view.View;
import android.widget.AdapterView;

class RouteItemClickListener implements AdapterView.OnItemClickListener {
	final RWGRoutesActivity activity;
	RouteItemClickListener(RWGRoutesActivity activity) {
		this.activity = activity;
	}
	
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		activity.returnSelected(position);
	}
}
