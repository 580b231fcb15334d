/*
 * Caches the name, length and image views of one route row so the list adapter can reuse them.
 */
package com.belsatec.biketracker;

import android.widget.ImageView;
import android.widget.TextView;

class RouteRowHolder {
	TextView nameView;
	TextView lengthView;
	ImageView thumbnail;

	RouteRowHolder(RouteListAdapter adapter, RouteRowTag tag) {
	}
}
