/*
 * Pairs a GpxPoint with an android Location at the same latitude and longitude, so Location's
 * distance and bearing methods can be used on track points. The bearing, turn and the paused and
 * moving flags keep their defaults here.
 */
package com.belsatec.biketracker;

import android.location.Location;

public class TrackPoint
{
	public GpxPoint track = null;
	public Location location = new Location("");
	/**
	 * Both start at -999, below any real bearing or turn.
	 */
	public float bearing = -999f;
	public float turn = -999f;
	public boolean isPaused = false;
	public boolean isMoving = false;
	public TrackPoint(GpxPoint source, int no)
	{
		// source must not be null, because its coordinates are read at once.
		this.track = source;
		this.location.setLatitude(this.track.latitude);
		this.location.setLongitude(this.track.longitude);
	}
}
