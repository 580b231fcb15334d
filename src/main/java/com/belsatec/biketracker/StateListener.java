package com.belsatec.biketracker;

public interface	StateListener
{
	/**
	 * Receives the new pause state.
	 */
	void onPauseChanged(boolean isPaused);
}
