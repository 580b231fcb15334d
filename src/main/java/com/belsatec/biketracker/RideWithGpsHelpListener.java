/*
 * Button handler that opens the RideWithGPS.htm help page in WebViewActivity through the main
 * activity, then dismisses the dialog it was given.
 */
package com.belsatec.biketracker;

import android.app.AlertDialog;
import android.view.View;

import java.util.HashMap;

class RideWithGpsHelpListener implements View.OnClickListener
{

	final MainActivity activity;
	final AlertDialog dialog;
	
	RideWithGpsHelpListener(MainActivity activity, AlertDialog dialog)
	{
		this.activity = activity;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v)
	{
		HashMap<String,String> itemArgs=new HashMap<String,String>(1);
		itemArgs.put("page","RideWithGPS.htm");
		activity.launchActivity(WebViewActivity.class,1352,
				itemArgs);
		dialog.dismiss();
	}
	
}
