package com.belsatec.biketracker;

public interface	StateListener
{
	/**
	 * Receives whether a route was loaded.
	 */
	void onRouteLoaded(boolean loaded);
}
