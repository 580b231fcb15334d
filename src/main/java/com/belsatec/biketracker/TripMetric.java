/*
 * A trip statistic whose metricType selects what it reports, with a label, notes, a reporting
 * limit, a step size, a mode and an order. Only the order decides sorting. Static helpers phrase
 * durations in words and estimate remaining time from the tracker service's announcer and the ride
 * stats. Instance helpers phrase distances, speeds and clock times. shouldReport throttles reports
 * with a private counter that reset clears, and toString and the string constructor round-trip the
 * configured fields.
 */
package com.belsatec.biketracker;

import android.text.format.DateFormat;

import java.util.Date;

import app.base.core.util.Util;

public class TripMetric extends NamedItem {

	public int metricType = 0;
	public String label = "";
	public String notes = "";
	public int limit = 0;
    public int stepSize = 1;
	public int mode = 0;
	public int order = 0;

	/**
	 * Counts lap calls since the last report. Only shouldReport and reset change it, and copied or
	 * parsed instances start at 0.
	 */
	private int count = 0;
	
	public TripMetric(int order) {
		super(false);
		this.order = order;
	}

    public static String formatDuration(long millis, int mode) {
    	// Integer division drops the sub-second remainder. For example, 3725000 ms becomes 1 hour,
    	// 2 minutes and 5 seconds.
    	long seconds = millis / 1000;
    	long hours = seconds / 3600;
    	long minutes = (seconds - 3600*hours) / 60;
    	seconds = seconds - 3600*hours - 60*minutes;

    	String hourStr = "";
    	if (hours > 0)
    		hourStr = (hours == 1) 
    		    ? "1 hour " : Util.format("%0 hours ", hours);

    	String minuteStr = "";
    	// Minutes appear whenever there are hours, so 3605000 ms gives "0 minutes".
    	if (minutes > 0 || hours > 0)
    		minuteStr = (minutes == 1) 
    		    ? "1 minute " : Util.format("%0 minutes ", minutes);
    		
    	String secondStr = "";
    	// Seconds are omitted in mode 0, or when hours are present and mode is not 2. In mode 1,
    	// 3725000 ms gives "1 hour and 2 minutes " and 125000 ms gives "2 minutes and 5 seconds".
    	// In mode 0, anything under a minute gives an empty string.
    	if (hours != 0 && mode != 2 || mode == 0) {
    		if (hours > 0)
            	minuteStr = "and " + minuteStr;
    	}
        else {
        	if (hours > 0 || minutes > 0)
            	minuteStr = minuteStr + "and ";
        	secondStr = (seconds == 1) 
        	    ? "1 second" : Util.format("%0 seconds", seconds);
        }
    		
    	return hourStr + minuteStr + secondStr;
	}

	
    public static long estimateTimeMillis(RideStats stats, boolean movingOnly, boolean testRun) {
    	long result = 0;
    	if (TrackerService.getInstance().announcer != null || testRun) {
    		// A test run uses a fixed remaining distance of 10, so it works without an announcer.
    		double remainingDist = 10;
    		if (!testRun)
    			remainingDist = TrackerService.getInstance().announcer.getRemainingDistance();
    		if (remainingDist > 0) {
    			double speed = (movingOnly) ? stats.getOverallMovingSpeed() : stats.getOverallSpeed();
	    		// Multiplying by 3600000 treats speed as distance per hour, so 10 at speed 20
	    		// gives 1800000 ms. A zero speed leaves the result at 0 instead of dividing.
	    		if (speed > 0)
    		    	result = (long)(remainingDist / speed * 3600000);
    		}
    	}
    	return result;
    }
	
	
	@Override
	public int compareByName(NamedItem b1) {
		Integer I1 = Integer.valueOf(order);
		int index2 = ((TripMetric)b1).order;
		Integer I2 = Integer.valueOf(index2);
		return I1.compareTo(I2);
	}

	
	/**
	 * Restarts the lap counting used by shouldReport.
	 */
	public void reset() {
		count = 0;
	}


	@Override
	public int compareTo(Object b1) {
		int index2 = ((TripMetric)b1).order;
		Integer I1 = Integer.valueOf(order);
		Integer I2 = Integer.valueOf(index2);
		return I1.compareTo(I2);
	}


	/**
	 * Drops trailing zero decimals by testing ever longer digit tails. With precision 2, "2.50"
	 * fails on "0" but passes on "50", giving "2.5 miles". "2.00" passes no test and gives "2
	 * miles". "%1s" appends a plural s, and a value that reads as exactly 1 stays singular.
	 */
	public String formatDistance(float distance, int precision, boolean metric) {
		String units = (!metric) ? "mile" : "kilometer";
		String format = Util.formatDecimals("%0", precision, distance);
		float value = Float.parseFloat(format);
		if (value == 1)
            return Util.format("1 %0", units);
        else {
        	int index;
        	for (index = 0; index < precision; ++index) {
        		if (Integer.parseInt(format.substring(format.length() - index - 1)) != 0) 
        			return Util.formatDecimals("%0 %1s", precision-index, distance, units);
        	}
            return Util.format("%0 %1s", (int)value, units);
        }
	}
	

	/**
	 * Always keeps one decimal and the plural unit.
	 */
	public String formatSpeed(float speed, boolean metric) {
		String units = (!metric) ? "miles per hour" : "kilometers per hour";
		return Util.formatDecimals("%0 %1", 1, speed, units);
	}
	
	
	/**
	 * "hh" is the 12-hour clock, and parsing drops the leading zero. So 13:00 gives "1 o'clock",
	 * 13:05 gives "1 oh 5" and 13:45 gives "1:45".
	 */
	public String formatClock(Date date) {
		int hour = Integer.parseInt(DateFormat.format("hh", date).toString());
		int minute = Integer.parseInt(DateFormat.format("mm", date).toString());
		if (minute == 0)
		    return Util.format("%0 o'clock", hour);
		else if (minute < 10)
		    return Util.format("%0 oh %1", hour, minute);
		else
		    return Util.format("%0:%1", hour, minute);
	}
	
	
	public String getTitle() {
		// Types 1 to 19 have fixed titles; 0, the default, and any other value read "Unassigned".
		switch (metricType) {
			case 1: return "Current Time";
			case 2: return "Total Time";
			case 3: return "Stopped Time";
			case 4: return "Distance";
			case 5: return "Moving Time";
			case 6: return "Start Time";
			case 7: return "Average Accuracy";
			case 8: return "Worst Readings";
			case 9: return "Maximum Speed";
			case 10: return "Average Speed";
			case 11: return "Average Moving Speed";
			case 12: return "Overall Maximum Speed";
			case 13: return "Overall Average Speed";
			case 14: return "Overall Average Moving Speed";
			case 15: return "Distance Remaining";
			case 16: return "Est. Time Remaining";
			case 17: return "Est. Moving Time Remaining";
			case 18: return "ETA";
			case 19: return "Moving ETA";
			default:
				return "Unassigned";
		}
	}

	
	/**
	 * A limit of 0 always reports. On a lap, it reports every (limit+1)th call and resets the
	 * count; for example, limit 3 reports every fourth call. On a double tap it reports when tapPass
	 * is above limit.
	 */
	public boolean shouldReport(boolean onLap, int tapPass) {
		if (limit == 0)
			return true;
		// Only lap calls advance the counter, so double taps never shift the lap rhythm.
		if (onLap) {
		    ++count;
			if (count > limit) {
				count = 0;
				return true;
			}
		}
		else {
			if (tapPass > limit) 
				return true;
		}
		return false;
	}


	public TripMetric(int metricType, String label, int limit, int stepSize, int order, int mode) {
		super(true);
		this.metricType = metricType;
		this.label = label;
		this.notes = "";
		this.limit = limit;
		this.stepSize = stepSize;
		this.mode = mode;
		this.order = order;
	}

	
    /**
     * Reads type, label, limit, step size and order, then optional notes and mode. A non-numeric
     * step size falls back to 1, but bad type, limit, order or mode values throw. A missing mode
     * stays 0 and a higher one is capped at 3. Example: "4~Dist~2~1~3~n~5" gives type 4, limit 2,
     * order 3, notes "n" and mode 3.
     */
    public TripMetric(String encoded) {
    	super(true);
    	String[] values = encoded.split("~");
    	metricType = Integer.parseInt(values[0]);
    	label = values[1];
    	limit = Integer.parseInt(values[2]);
        stepSize = 1;
        try {
            stepSize = Integer.parseInt(values[3]);
        }
        catch (NumberFormatException e) {
            // ignore
        }
    	order = Integer.parseInt(values[4]);
        if (values.length > 5)
    	    notes = values[5];
        else
            notes = "";
        if (values.length > 6) {
            mode = Integer.parseInt(values[6]);
            if (mode > 3)
                mode = 3;
        }
    }

    
	/**
	 * count is not copied, so the copy's reporting rhythm starts fresh.
	 */
	public TripMetric(TripMetric value) {
		super(value);
		metricType = value.metricType;
		label = value.label;
		notes = value.notes;
		limit = value.limit;
        stepSize = value.stepSize;
		mode = value.mode;
		order = value.order;
	}

	
    @Override
    public String toString() {
    	// The field order must match the string constructor, with notes at index 5 ahead of mode.
    	return Util.format("%0~%1~%2~%3~%4~%5~%6", metricType, label, limit, stepSize, order, notes, mode);
    }

	
}
