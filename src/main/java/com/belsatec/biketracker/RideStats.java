/*
 * Accumulates one ride's statistics: start and moving time, distance, smoothed maximum speeds,
 * averages, GPS accuracy zones and lap timing. Raw distances are divided by unitDivisor (1000 in
 * metric, 1609.344 otherwise) to give km or miles, and speed values are scaled by 1000 /
 * unitDivisor, which leaves them unchanged in metric. isStarted (startTime above 0) gates
 * addSegment, checkLap and the elapsed time. save and load write and read the fields under
 * prefixed keys, and load sets restored so the next start keeps the loaded values.
 */
package com.belsatec.biketracker;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

import app.base.core.util.Util;

public class RideStats {
	public double reading;
	public long startTime = 0;
	public long movingTime = 0;
	public float totalDistance = 0;
	public float offset = 0;
	public int lastDistanceStep = 0;
	public long lastMinute = 0;
	public float maxSpeed = 0.0f;
	/**
	 * Ring buffer of the last three clamped speeds; sampleIndex is the next slot to write and
	 * sampleCount the number filled, up to 3.
	 */
	private float[] speedSamples = new float[3];
	private int sampleCount = 0;
	private int sampleIndex = 0;
	public float overallMaxSpeed = 0.0f;
	
	private double accuracySum = 0.0;
	public long avgSpeedTime = 0;
	public double avgSpeedDistance = 0;
	public long overallAvgSpeedTime = 0;
	public long avgMovingSpeedTime = 0;
	public long overallAvgMovingSpeedTime = 0;
	private int accuracySamples = 0;
	/**
	 * Set by load, so the startNow and startWith that resume a ride keep the loaded values;
	 * startWith clears it, so the next ride starts from zero.
	 */
	private boolean restored = false;

	private int[] zoneSamples = new int[4];
	/**
	 * Metres per display unit; stays at 1000 until updateUnits runs.
	 */
	private float unitDivisor = 1000;

	public boolean flashState = false;
	private ProfileSettings session = null;

	private void resetSamples() {
		for (int ii = 0; ii < 3; ii++) {
			speedSamples[ii] = 0;
		}
		sampleCount = 0;
		sampleIndex = 0;
	}
	
	/**
	 * Keys must match those read in load. avgSpeedDistance is stored as a string because
	 * SharedPreferences has no double type. Accuracy, zone counts and sampleIndex are not written.
	 */
	public void save(SharedPreferences.Editor editor, String extra) {
		editor.putLong(extra + "StartTime", startTime);
		editor.putLong(extra + "MovingTime", movingTime);
		editor.putFloat(extra + "TotalDistance", totalDistance);
		editor.putFloat(extra + "MaxSpeed", maxSpeed);
		editor.putFloat(extra + "SpeedAccum1", speedSamples[0]);
		editor.putFloat(extra + "SpeedAccum2", speedSamples[1]);
		editor.putFloat(extra + "SpeedAccum3", speedSamples[2]);
		editor.putInt(extra + "SpeedCount", sampleCount);
		editor.putFloat(extra + "OverallMaxSpeed", overallMaxSpeed);
		editor.putLong(extra + "AvgSpeedTime", avgSpeedTime);
		editor.putString(extra + "AvgSpeedDistance", Double.toString(avgSpeedDistance));
		editor.putLong(extra + "OverallAvgSpeedTime", overallAvgSpeedTime);
		editor.putLong(extra + "AvgMovingSpeedTime", avgMovingSpeedTime);
		editor.putLong(extra + "OverallAvgMovingSpeedTime", overallAvgMovingSpeedTime);
		editor.putFloat(extra + "Offset", offset);
		editor.putInt(extra + "Distance", lastDistanceStep);
		editor.putLong(extra + "Time", lastMinute);
	}

	public void updateUnits() {
		if (isMetric()) {
			unitDivisor = 1000;
		} else {
			unitDivisor = 1609.344f;
		}
	}

	public void startWith(long start, ProfileSettings settings) {
		session = settings;
		// A zero start means "now"; restored is cleared afterwards, so later starts begin from
		// zero.
		if (start == 0) {
			startNow(settings);
			restored = false;
			return;
		}
		reset();
		// After a load, reset skipped its zeroing and the loaded start time is kept instead of
		// start.
		if (!restored) {
			startTime = start;
		}
		restored = false;
		settings.details.resetMetrics();
		updateUnits();
	}

	public void startNow(ProfileSettings settings) {
		session = settings;
		reset();
		// After a load, reset does nothing and the loaded start time is kept. restored stays set
		// here.
		if (!restored) {
			startTime = System.currentTimeMillis();

		}
		settings.details.resetMetrics();
		updateUnits();
	}

	/**
	 * Replays the laps already covered, calling shouldReport on each metric once per lap and
	 * toggling flashState, so flashState ends true after an odd number of laps. settings.value
	 * must be non-zero, because the int division throws otherwise.
	 */
	public void pulse(ProfileSettings settings) {
		session = settings;
		updateUnits();
		settings.details.resetMetrics();
		flashState = false;
		int laps;
		if (settings.type == 1) {
			// Counts quarter units. For example, 2.6 km gives 10 quarters, which with
			// settings.value 2 gives 5 laps. The cast truncates.
			laps = (int)((totalDistance + offset) / unitDivisor * 4) / settings.value;
		} else {
			// Time mode counts whole minutes per lap; for example, 25 minutes with value 10 gives
			// 2 laps.
			laps = (int)((getElapsedMillis() / 60000) / settings.value);
		}
		for (int ii = 0; ii < laps; ii++) {
			for (int jj = 0; jj < settings.details.size(); jj++) {
				TripMetric profile = settings.details.getMetric(jj);
				profile.shouldReport(true, 0);
			}
			flashState = !flashState;
		}
	}

	/**
	 * Does nothing while restored is set, which is what lets the start methods keep loaded values.
	 */
	public void reset() {
		if (!restored) {
			startTime = 0;
			movingTime = 0;
			totalDistance = 0.0f;
			maxSpeed = 0.0f;
			overallMaxSpeed = 0.0f;
			for (int ii = 0; ii < 3; ii++) {
				speedSamples[ii] = 0.0f;
			}
			sampleCount = 0;
			sampleIndex = 0;
			overallAvgSpeedTime = 0;
			overallAvgMovingSpeedTime = 0;
			lastDistanceStep = 0;
			lastMinute = 0;
			offset = 0;
			flashState = false;
			accuracySum = 0.0f;
			accuracySamples = 0;
			for (int ii = 0; ii < 4; ii++) {
				zoneSamples[ii] = 0;
			}
			maxSpeed = 0.0f;
			avgSpeedDistance = 0;
			avgSpeedTime = 0;
			avgMovingSpeedTime = 0;
		}
	}
	
	public void resetZones() {
		for (int ii = 0; ii < 4; ii++) {
			zoneSamples[ii] = 0;
		}		
	}

	public void resetAccuracySum() {
		accuracySum = 0.0;
		accuracySamples = 0;
	}

	/**
	 * Fills fixed sample values for display. startTime is set 59 minutes ago, so isStarted is
	 * true.
	 */
	public void loadDemo() {
        Date now = new Date();
        long nowMs = now.getTime();
        startTime = nowMs - (1000 * 60 * 59);
        movingTime = (1000 * 60 * 77) + (500 * 30);
        totalDistance = 5520;
        maxSpeed = 33.3f;
        overallMaxSpeed = 39.0f;
        avgSpeedTime = 1000 * 60 * 90;
        avgSpeedDistance = 20000;
        overallAvgSpeedTime = 1000 * 60 * 90;
        avgMovingSpeedTime = 1000 * 60 * 115;
        overallAvgMovingSpeedTime = 1000 * 60 * 115;
        accuracySamples = 5;
        accuracySum = 17.0f;
        zoneSamples[0] = 5;
        zoneSamples[1] = 3;
        zoneSamples[2] = 2;
        zoneSamples[3] = 1;
        flashState = false;
	}

	public int getZoneCount(int which) {
		// which runs from 0 to 3; any other value throws.
		return zoneSamples[which];
	}
	
	/**
	 * Non-metric results are converted to yards for imperial, or to feet otherwise. For example, a
	 * sum of 17 over 5 samples gives 3.4, which becomes 3.72 yards or 11.15 feet.
	 */
	public double getAverageAccuracy() {
		if (accuracySamples == 0) {
			return 0;
		}
		double value = accuracySum / accuracySamples;
		if (!isMetric()) {
			value *= (isImperial() ? 1 / 0.9144 : 3.28084);
		}
		return value;
	}

	public float getAvgMovingSpeed() {
		// in mph or kph
		if (avgMovingSpeedTime > 500) {
			return (float)(avgSpeedDistance / 1000) / unitDivisor * 1000 / ((float)avgMovingSpeedTime / (1000 * 60 * 60));
		} else {
			return 0.0f;
		}
	}

	public float getAvgSpeed() {
		// in mph or kph
		if (avgSpeedTime > 500) {
			return (float)(avgSpeedDistance / 1000) / unitDivisor * 1000 / ((float)avgSpeedTime / (1000 * 60 * 60));
		} else {
			return 0.0f;
		}
	}

	public int getRoundedDistance() {
		// Rounds half up; for example, 5520 m in metric gives 5.52 + 0.5, which truncates to 6.
		return (int)((totalDistance + offset) / unitDivisor + 0.5f);
	}

	public float getDistanceUnits() {
		return (totalDistance + offset) / unitDivisor;
	}
	
	public float getMaxSpeedValue() {
		return maxSpeed / unitDivisor * 1000;
	}

	public float getOverallMovingSpeed() {
		if (overallAvgMovingSpeedTime > 500) {
			// Uses totalDistance, which addSegment grows, instead of the speed-sample distance.
			return (float)(totalDistance / 1000.0) / unitDivisor * 1000 / ((float)overallAvgMovingSpeedTime / (1000 * 60 * 60));			
		} else {
			return 0.0f;
		}
	}

	public float getOverallSpeed() {
		if (overallAvgSpeedTime > 500) {
			return (float)(totalDistance / 1000.0) / unitDivisor * 1000 / ((float)overallAvgSpeedTime / (1000 * 60 * 60));			
		} else {
			return 0.0f;
		}
	}

	public float getOverallMaxSpeed() {
		return overallMaxSpeed / unitDivisor * 1000;
	}

	public long getElapsedMillis() {
		return isStarted() ? System.currentTimeMillis() - startTime : 0;    // ms
	}
	
	/**
	 * Ignored until the ride is started.
	 */
	public void addSegment(float distance, long milli, double accuracy) {
		if (isStarted()) {
			totalDistance += distance;
			movingTime += milli;
			avgMovingSpeedTime += milli;
			overallAvgMovingSpeedTime += milli;
			accuracySum += accuracy;
			accuracySamples++;
		    // Rounded accuracies of 4, 5 and 6 count in zones 0 to 2, and 7 or more in zone 3. Accuracies
		    // below 3.5 are not counted in any zone.
		    int zone = (int)(accuracy + 0.5);
		    if (zone > 3) {
				switch (zone) {
				case 4: zoneSamples[0]++; break; 
				case 5: zoneSamples[1]++; break; 
				case 6: zoneSamples[2]++; break; 
				default:
					zoneSamples[3]++;
				}
		    }
		}		
	}

	/**
	 * Mean of the filled slots, or 0 when none are filled.
	 */
	private float smoothedSpeed() {
		float total = 0;
		if (sampleCount > 0) {
			for (int i = 0; i < sampleCount; i++) {
				total += speedSamples[i];
			}
			if (sampleCount > 0) {
				total /= sampleCount;
			}
		}
		return total;
	}

	public void addSpeedSample(float distance, long milli, float speed) {
		float average = smoothedSpeed();
		// Keeps each new sample within 10 of the current mean. For example, with a mean of 20, a
		// sample of 35 is stored as 30. The first sample is compared with a mean of 0, so it is
		// capped at 10.
		if (speed > average + 10) {
			speed = average + 10;
		} else if (speed < average - 10) {
			speed = average - 10;
		}
		if (sampleCount < 3) {
			sampleCount++;
		}
		speedSamples[sampleIndex++] = speed;
		if (sampleIndex >= 3) {
			sampleIndex = 0;
		}
		float smoothSpeed = smoothedSpeed();
		// Maximums come from the smoothed mean, not from the raw sample.
		if (smoothSpeed > maxSpeed) {
			maxSpeed = smoothSpeed;
		}
		if (smoothSpeed > overallMaxSpeed) {
			overallMaxSpeed = smoothSpeed;
		}
		// Unlike addSegment, these sums grow whether or not the ride has started.
		avgSpeedDistance += distance;
		avgSpeedTime += milli;
		overallAvgSpeedTime += milli;
	}

	/**
	 * Gives the stats their own settings with fixed units, so isMetric and isImperial never read
	 * the preferences.
	 */
	public RideStats(int units) {
		resetSamples();
		session = new ProfileSettings(false);
		session.unitsOfMeasure = units;
	}

	/**
	 * session stays null until a start method, pulse or checkLap runs; isImperial and
	 * shouldCheckOffCourse read it directly, so they need one of those calls first.
	 */
	public RideStats() {
		resetSamples();
	}

	public boolean isMetric() {
		// A negative unitsOfMeasure means "use the app preference", where "0" is metric.
		if ((session != null) && (session.unitsOfMeasure >= 0)) {
			return session.unitsOfMeasure == 0;
		} else {
			// Read through the service, which also asks this from its onCreate when no screen runs.
			SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(TrackerService.getInstance().getApplicationContext());
			String units = mainPrefs.getString("listUnits", "0");
			return units.equals("0");
		}
	}
	
	public boolean checkLap(ProfileSettings settings) {
		boolean result = false;
		if (isStarted()) {
			boolean distanceResult = false;
			session = settings;
			int miles = (int)(getDistanceUnits() * 4);
			// Fires once at least settings.value quarter units have passed since the last step.
			// With interval 4 and a last step of 0, it fires at 4 (4-4+1 > 0) but not at 3. Both
			// trackers advance on every call, whichever mode is active.
			if (miles - settings.value + 1 > lastDistanceStep) {
				distanceResult = true;
				lastDistanceStep = miles;
			}
			long minutes = getElapsedMillis() / 60000;
			if (minutes - settings.value + 1 > lastMinute) {
				lastMinute = minutes;
				result = true;
			}
			// distance mode reports by 1/4 miles/km, otherwise by minutes
			if (settings.type == 1) {
				return distanceResult;
			}
		}
		// In time mode, this returns the minute result.
		return result;
	}

	public boolean shouldCheckOffCourse() {
		boolean should = false;
		// Negative means "use the preference", 0 means off and a positive value means on.
		if (session.offCourse < 0) {
			SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance().getApplicationContext());
			should = mainPrefs.getBoolean("checkOffCourse", false);
		} else if (session.offCourse > 0) {
			should = true;
		}
		return should;
	}

	public boolean isStarted() {
		return startTime > 0;
	}

	public boolean isImperial() {
		if (session.unitsOfMeasure < 0) {
			SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance().getApplicationContext());
			String units = mainPrefs.getString("listUnits", "0");
			// The preference value "2" selects imperial.
			return (units.equals("2"));
		} else {
			return (session.unitsOfMeasure == 2);
		}
	}

	public void load(SharedPreferences prefs, String extra) {
		// zeroes and loads saved values from shared preferences under the given prefix
		reset();
		startTime = prefs.getLong(extra + "StartTime", 0);
		movingTime = prefs.getLong(extra + "MovingTime", 0);
		totalDistance = prefs.getFloat(extra + "TotalDistance", 0.0f);
		maxSpeed = prefs.getFloat(extra + "MaxSpeed", 0.0f);
		speedSamples[0] = prefs.getFloat(extra + "SpeedAccum1", 0.0f);
		speedSamples[1] = prefs.getFloat(extra + "SpeedAccum2", 0.0f);
		speedSamples[2] = prefs.getFloat(extra + "SpeedAccum3", 0.0f);
		sampleCount = prefs.getInt(extra + "SpeedCount", 0);
		overallMaxSpeed = prefs.getFloat(extra + "OverallMaxSpeed", 0.0f);
		avgSpeedTime = prefs.getLong(extra + "AvgSpeedTime", 0);
		avgSpeedDistance = Double.parseDouble(prefs.getString(extra + "AvgSpeedDistance", "0"));
		overallAvgSpeedTime = prefs.getLong(extra + "OverallAvgSpeedTime", 0);
		avgMovingSpeedTime = prefs.getLong(extra + "AvgMovingSpeedTime", 0);
		overallAvgMovingSpeedTime = prefs.getLong(extra + "OverallAvgMovingSpeedTime", 0);
		offset = prefs.getFloat(extra + "Offset", 0);
		lastDistanceStep = prefs.getInt(extra + "Distance", 0);
		lastMinute = prefs.getLong(extra + "Time", 0);
		// Until startWith clears it, reset, startNow and startWith keep these restored values.
		restored = true;
		Util.log("StartTime at Restart = %0", startTime);
	}
}
