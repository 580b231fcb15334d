/*
 * Click handler that passes every click to MainActivity's static forceStart, along with the
 * activity it was built with.
 */
package com.belsatec.biketracker;

import android.view.View;

class ForceStartClickListener implements View.OnClickListener
{

	final MainActivity activity;
	
	ForceStartClickListener(MainActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v)
	{
		MainActivity.forceStart(activity);
	}
	
}
