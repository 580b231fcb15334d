/*
 * Click listener that forwards every click to MainActivity.handleClick, passing the activity it
 * was built with.
 */
package com.belsatec.biketracker;

import android.view.View;

class MainActivityAltClickListener implements View.OnClickListener {
	
	final MainActivity activity;
	
	MainActivityAltClickListener(MainActivity v) {
		activity = v;
	}
	
	@Override
	public void onClick(View view) {
		MainActivity.handleClick(activity);
	}

}
