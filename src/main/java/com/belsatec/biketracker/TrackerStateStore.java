/*
 * Persists the tracker service's ride state in default shared preferences so it can be reloaded
 * later. saveState writes the position, tweak factor, accuracy counts, point count and track
 * summary, but only while the summary reports a started track. restoreState reads those keys back
 * into the service fields. resetState overwrites them with zeroed values plus the current track
 * name. hasRecentFix compares the stored fix time with the current clock.
 */
package com.belsatec.biketracker;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import java.util.Date;

import app.base.core.util.Util;

public class TrackerStateStore
{
	/**
	 * Every key is this prefix plus a suffix, for example "lastLatitude".
	 */
	private String keyPrefix="last";
	private TrackerService service=null;
	
	public TrackerStateStore(TrackerService service)
	{
		this.service=service;
	}
	
	public boolean hasRecentFix()
	{
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());			
		// With no stored time the default of 0 makes the difference huge, so the result is false.
		long time=prefs.getLong(keyPrefix+"CurrentTime",0);
		// Do we have a fix from the last hour?
		return (((new Date().getTime())-time)<3600000);		
	}
	
	public void restoreState()
	{
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
		
		service.lastTrackName=prefs.getString(keyPrefix+"Filename","");
		service.tweakFactor=prefs.getFloat(keyPrefix+"Tweak",1.0f);
		// startTime is read from the CurrentTime key, which holds the last saved fix time, not
		// from the StartTime key.
		service.startTime=prefs.getLong(keyPrefix+"CurrentTime",0);
		// Coordinates are stored as strings and parsed back to doubles, with "0.0" as the default.
		service.lastLat=Double.parseDouble(prefs.getString(keyPrefix+"Latitude","0.0"));
		service.lastLon=Double.parseDouble(prefs.getString(keyPrefix+"Longitude","0.0"));
		service.segmentLat=Double.parseDouble(prefs.getString(keyPrefix+"RecordedLatitude","0.0"));
		service.segmentLon=Double.parseDouble(prefs.getString(keyPrefix+"RecordedLongitude","0.0"));
		// Accuracy keys are numbered by index, such as lastAccuracy0, so save and restore must see
		// the same array length.
		for (int c=0;c<service.accuracyCounts.length;c++)
			service.accuracyCounts[c]=prefs.getInt(Util.format(keyPrefix+"Accuracy%0",c),0);
		service.pointCount=prefs.getInt(keyPrefix+"TotalPoints",0);
		service.trackSummary.load(prefs,keyPrefix);		
		Util.log("Restore: %0",new Date(service.startTime).toString());
	}
	
	public void saveState(Location loc)
	{
		if (service.trackSummary.isStarted())
		{
			// Record our current state
			SharedPreferences.Editor prefs=PreferenceManager.getDefaultSharedPreferences(
					service.getApplicationContext()).edit();
			prefs.putFloat(keyPrefix+"Tweak",service.tweakFactor);
			// The fix time is passed through GpxWriter.fixGpsTime before it is stored.
			prefs.putLong(keyPrefix+"CurrentTime",GpxWriter.fixGpsTime(loc.getTime()));
			prefs.putString(keyPrefix+"Latitude",Util.format("%0",loc.getLatitude()));
			prefs.putString(keyPrefix+"Longitude",Util.format("%0",loc.getLongitude()));
			prefs.putString(keyPrefix+"RecordedLatitude",Util.format("%0",service.segmentLat));
			prefs.putString(keyPrefix+"RecordedLongitude",Util.format("%0",service.segmentLon));
			for (int c=0;c<service.accuracyCounts.length;c++)
				prefs.putInt(Util.format(keyPrefix+"Accuracy%0",c),service.accuracyCounts[c]);
			prefs.putInt(keyPrefix+"TotalPoints",service.pointCount);
			service.trackSummary.save(prefs,keyPrefix);		
			// Save those values
			prefs.commit();
		}
	}
	
	public void resetState()
	{
		SharedPreferences.Editor prefs=PreferenceManager.getDefaultSharedPreferences(
				service.getApplicationContext()).edit();
		// Filename takes the current trackName, which restoreState later reads into lastTrackName.
		prefs.putString(keyPrefix+"Filename",service.trackName);
		prefs.putLong(keyPrefix+"StartTime",0);
		prefs.putFloat(keyPrefix+"TotalDistance",0.0f);
		prefs.putFloat(keyPrefix+"Offset",0.0f);
		prefs.putInt(keyPrefix+"Distance",0);
		prefs.putFloat(keyPrefix+"Tweak",service.tweakFactor);
		prefs.putLong(keyPrefix+"StartTime",0);
		prefs.putLong(keyPrefix+"MovingTime",0);
		// CurrentTime keeps the last fix time rather than zero, so hasRecentFix can still return
		// true after a reset.
		prefs.putLong(keyPrefix+"CurrentTime",service.lastFixTime);
		prefs.putString(keyPrefix+"Latitude","0.000");
		prefs.putString(keyPrefix+"Longitude","0.000");
		for (int c=0;c<service.accuracyCounts.length;c++)
		{
			prefs.putInt(Util.format(keyPrefix+"Accuracy%0",c),0);
		}
		prefs.putInt(keyPrefix+"TotalPoints",0);
		prefs.commit();
	}
	
}
