/*
 * Click listener that forwards every click to MainActivity.handleClick with the activity given at
 * construction.
 */
package com.belsatec.biketracker;

import android.view.View;

class StartClickListener implements View.OnClickListener {
	
	final MainActivity activity;
	
	StartClickListener(MainActivity mainActivity) {
		activity = mainActivity;
	}

	@Override
	public void onClick(View v) {
		MainActivity.handleClick(activity);
	}

}
