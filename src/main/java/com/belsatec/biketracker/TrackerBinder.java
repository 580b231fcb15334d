package com.belsatec.biketracker;

import android.os.Binder;

/**
 * A binder returned to clients that bind to the service.
 */
public class TrackerBinder extends Binder {
	
	public TrackerBinder(TrackerService service) {
	}

}
