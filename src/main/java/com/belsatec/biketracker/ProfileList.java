/*
 * Keeps an ordered list of ProfileSettings, persists it in the app's default SharedPreferences and
 * tracks which profile is selected. loadProfiles reads a set of profile names under prefsKey, then
 * one tagged string set per name, and picks the profile whose defaultEnabled flag is set.
 * saveProfiles deletes the keys listed in the stored name set and writes the list back.
 * selectProfile and saveProfiles both change selectedProfile, which applyProfile uses to update
 * alerts during a ride.
 */
package com.belsatec.biketracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ProfileList extends EntryList<ProfileSettings>
{
	/**
	 * Null means no profile is selected; isQuiet then returns false and applyProfile does nothing.
	 */
	private ProfileSettings selectedProfile=null;
	private String prefsKey="ProfileNames";
	/**
	 * Set only by the keyed constructor; settings then go under the single "Endings" key instead
	 * of "Profile-<name>", and loading never creates a default profile.
	 */
	private boolean endingsMode=false;
	
	public ProfileList()
	{
	}

	public ProfileList(String prefsKey)
	{
		this.prefsKey=prefsKey;
		endingsMode=true;
	}
	
	public ProfileSettings getSelected()
	{
		return selectedProfile;
	}

	/**
	 * True when the selected profile suppresses the reminders; -1 (not set) and 0 do not.
	 */
	public boolean isQuiet()
	{
		return (selectedProfile!=null) && (selectedProfile.suppressReminders>0);
	}

	public String getSelectedName()
	{
		if (selectedProfile==null) 
			return "<Not Set>";
		else
			return selectedProfile.name;
	}
		
	public ProfileSettings getProfile(int index)
	{
		return items.get(index);
	}
	
	public void loadProfiles(Context context)
	{
		// Loaded entries are appended to whatever items already holds.
		selectedProfile=null;
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		Set<String> profiles=prefs.getStringSet(prefsKey,null);
		if (profiles!=null)
		{
			Iterator<String> it=profiles.iterator();
			while (it.hasNext())
			{
				Set<String> settings;
				if (endingsMode)
				{
					settings=prefs.getStringSet("Endings",null);
					it.next();
				}
				else
					settings=prefs.getStringSet("Profile-"+it.next(),null);
				if (settings!=null)
				{
					ProfileSettings newSettings=new ProfileSettings(settings);
					items.add(newSettings);
					// If several stored profiles have defaultEnabled set, the last one iterated
					// becomes the selection.
					if (newSettings.defaultEnabled) selectedProfile=newSettings;
				}
			}
		}
		// In normal mode, an empty or missing store yields one default profile with a fresh id,
		// saved at once so later loads find it.
		if ((items.size()==0) && (!endingsMode))
		{
			selectedProfile=new ProfileSettings(false);
			selectedProfile.assignNewId();
			selectedProfile.loadDefaults(context);
			items.add(selectedProfile);
			saveProfiles(context);
		}
	}
	
	public void saveProfiles(Context context)
	{
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// The old name set is read first so entries for renamed or removed profiles are deleted
		// before the list is rewritten.
		Set<String> profiles=prefs.getStringSet(prefsKey,null);
		// Wipe any existing profiles if they exist
		if (profiles!=null)
		{
			SharedPreferences.Editor delPrefs=prefs.edit();
			if (endingsMode)
				delPrefs.remove("Endings");
			else
			{
				Iterator<String> it=profiles.iterator();
				while (it.hasNext())
					delPrefs.remove("Profile-"+it.next());
			}
			delPrefs.commit();
		}
		profiles=new HashSet<String>();
		// Names serve as keys, so two profiles with the same name share one name entry and one
		// "Profile-<name>" set.
		for (int c=0;c<items.size();c++) profiles.add(items.get(c).name);
		SharedPreferences.Editor editors=prefs.edit();
		
		if (items.size()>0)
		{
			editors.putStringSet(prefsKey,profiles);
			for (int c=0;c<items.size();c++)
			{
				ProfileSettings profile=getProfile(c);
				EntryList entryList=profile.details;
				Set<String> settings=new HashSet<String>();
				for (int d=0;d<entryList.items.size();d++)
				{
					// Every value carries a tag before "~" because a string set keeps no order or
					// field names.
					settings.add("Profile~"+entryList.items.get(d).toString());
				}
				settings.add("Name~"+profile.name);
				settings.add("Default~"+Boolean.toString(profile.defaultEnabled));
				settings.add("MinimumSpeed~"+Integer.toString(profile.minimumSpeed));
				settings.add("Type~"+Integer.toString(profile.type));
				settings.add("Value~"+Integer.toString(profile.value));
				settings.add("DoubleTapPass~"+Integer.toString(profile.doubleTapPass));
				settings.add("DoubleTapSecondary~"+Boolean.toString(profile.doubleTapSecondary));
				settings.add("SpeakLostGPS~"+Boolean.toString(profile.speakLostGps));
				settings.add("UnitsOfMeasure~"+Integer.toString(profile.unitsOfMeasure));
				settings.add("SuppressReminders~"+Integer.toString(profile.suppressReminders));
				if (endingsMode)
					editors.putStringSet("Endings",settings);
				else
					editors.putStringSet("Profile-"+profile.name,settings);
				// Points selectedProfile at the list's instance that has the same id.
				if ((selectedProfile!=null) && (selectedProfile.id==profile.id)) selectedProfile=profile;
			}
		}
		else
			editors.remove(prefsKey);
		editors.commit();		
	}
	
	public void selectProfile(int index,Context context)
	{
		// Only the chosen index keeps defaultEnabled, which lets loadProfiles restore the
		// selection; for index 1 of 3 the flags become false, true, false.
		for (int c=0;c<items.size();c++) getProfile(c).defaultEnabled=(c==index);
		selectedProfile=items.get(index);
		selectedProfile.details.resetMetrics();
		saveProfiles(context);
	}
	
	public void applyProfile(RideStats rideStats,int precision,boolean onLap,int tapPass)
	{
		if (selectedProfile!=null) 
		{
			selectedProfile.details.updateAlerts(rideStats,precision,
				onLap,tapPass,false);
			// flashState flips on every call that passes onLap.
			if (onLap) rideStats.flashState=!rideStats.flashState;
		}
	}
}
