/*
 * On a double tap, starts the tracker service with a "SaySummary" extra of false; scrolls go to
 * the default handling.
 */
package com.belsatec.biketracker;

import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;

class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// The main activity is used as the context, so it must exist when the tap arrives.
		Intent intent = new Intent(MainActivity.getInstance(), TrackerService.class);
		intent.putExtra("SaySummary", false);
		MainActivity.getInstance().startService(intent);
		return true;
	}		    

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

}
