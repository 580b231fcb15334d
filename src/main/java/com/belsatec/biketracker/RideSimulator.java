/*
 * Replays a loaded track as a simulated ride. The constructor starts loading a file through
 * TrackLoader, which calls back onRouteLoaded; that puts the position on the first point, prepares
 * the first segment, restarts the stats and starts a daemon timer firing every second. advance
 * moves the location one step along the current segment and takes the next segment when the steps
 * run out, deriving bearing, distance and speed from each move. nextSegment splits each segment
 * into whole one-second steps at a fixed 30 kph or mph setting.
 */
package com.belsatec.biketracker;

import android.location.Location;
import android.os.Handler;

import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Timer;
import java.util.TimerTask;

public class RideSimulator implements StateListener {
	public static boolean metric = true;
	
	private TrackLoader loader = null;
	RouteManager tracker = null;

	private Timer simTimer = null;
	private TimerTask simTask = null;

	private RoutePoint currentPoint = null;
	private int stepsLeft = 0;
	private double latDiff = 0.0;
	private double lonDiff = 0.0;
	double speedKph = 0.0;
	float lastDistance = 0;
	Location location = new Location("");
	boolean active = true;
	PolylineOptions overlay = new PolylineOptions();
	int intervalSec = 5;
	private double mphSpeed = 30.0;
	private double kphSpeed = 30.0;
	RideStats stats = new RideStats();
	long lastTick = 0;
	final Handler handler = new Handler();
	final Runnable tickRunnable = new UpdateRunnable(this);
	
	/**
	 * Works when no timer is running, since each field is checked for null.
	 */
	private void stopTimer() {
		tracker.hasFix = false;
		if (simTask != null) {
			simTask.cancel();
			simTask = null;
		}
        if (simTimer != null) {
            simTimer.purge();
            simTimer.cancel();
        }
        simTimer = null;		
	}
	
	
	@Override
	public void onRouteLoaded(boolean loaded) {
		// Whatever the load result, the ride restarts from the first track point.
		currentPoint = loader.getPoint(0);
		location.setLatitude(currentPoint.latitude);
		location.setLongitude(currentPoint.longitude);
		nextSegment();
		// Stops any earlier timer before the new one starts, so a reload never leaves two running;
		// hasFix is set again right after because stopTimer clears it.
		stopTimer();
		tracker.hasFix = true;
		intervalSec = 5;
		stats.updateUnits();
		stats.startNow(TrackerService.getInstance().settings.getSelected());
		simTask = new TrackTimerTask(this);
		simTimer = new Timer("Simulator", true);
		simTimer.schedule(simTask, 0, 1000);
	}

	public RideSimulator(RouteManager route, String fileName) {
		super();
		tracker = route;
        loader = new TrackLoader(this, true);
        loader.loadFromFile(fileName, "");
	}
	
	static void updateMap(RideSimulator sim) {
		MapActivity a = MapActivity.getInstance();
		if (a != null) {
			a.addRouteOverlay(sim.overlay);
		}
	}
	
	/**
	 * Returns false once the last point has been passed. Speed treats each step as one second, so
	 * for example 8.33 m per step gives 30 kph.
	 */
	public boolean advance() {
		Location newLoc = new Location("");
		boolean result = true;
		// When the steps run out, the position snaps to the segment's end point, which covers the
		// fraction of a step dropped by the int cast in nextSegment.
		if (stepsLeft <= 0) {
			newLoc.setLatitude(currentPoint.latitude);
			newLoc.setLongitude(currentPoint.longitude);
			result = nextSegment();
		} else {
			newLoc.setLatitude(location.getLatitude() + latDiff);
			newLoc.setLongitude(location.getLongitude() + lonDiff);
			stepsLeft--;
		}
		float bearing = location.bearingTo(newLoc);
		newLoc.setBearing((float)RoutePoint.normalizeAngle(bearing));
		lastDistance = location.distanceTo(newLoc);
		location = newLoc;
		speedKph = (double)lastDistance * 3.6f;
		return result;
	}
	
	/**
	 * The step count is the segment distance divided by the speed over 3.6. For example, a
	 * distance of 100 at 30 gives 100 / 8.33 = 12 steps, each moving a twelfth of the latitude and
	 * longitude difference.
	 */
	public boolean nextSegment() {
		currentPoint = currentPoint.next;
		if (currentPoint != null) {
			double distance = currentPoint.distanceDifference(currentPoint.previous);
			
			// time = distance / speed
			double time = (double)distance / ((metric ? kphSpeed : mphSpeed) / 3.6);
			// every second, how far to move
			latDiff = (currentPoint.latitude - currentPoint.previous.latitude) / time;
			lonDiff = (currentPoint.longitude - currentPoint.previous.longitude) / time;
			stepsLeft = (int)time;
			return true;
		} else {
			return false;
		}
	}
	
	public void stop() {
		stopTimer();
	}


}
