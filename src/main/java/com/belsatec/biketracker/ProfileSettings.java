/*
 * Holds one profile: a MetricList of detail phrases plus scalar options. A profile is either built
 * fresh, where fromTracking decides which default details loadDefaults adds, copied from another
 * profile, or parsed from a set of "key~value" strings that both this class and MetricList read.
 * Every constructor creates details, so loadDefaults can add to it directly.
 */
package com.belsatec.biketracker;

import android.content.Context;

import java.util.Iterator;
import java.util.Set;

public class ProfileSettings extends NamedItem {
    public MetricList details = null;
    public int minimumSpeed = 8;
    public int type = 0;
    public int value = 1;
    public boolean defaultEnabled = false;
    public int doubleTapPass = 1;
    public boolean doubleTapSecondary = false;
    public boolean speakLostGps = false;
    public boolean isCopy = false;
    public boolean tracking = false;
    /**
     * Stays -1 unless set by the copy constructor or an UnitsOfMeasure entry.
     */
    public int unitsOfMeasure = -1;
    public int suppressReminders = -1;
    /**
     * Off-course checking: -1 uses the global preference, 0 is off and above 0 is on.
     */
    public int offCourse = -1;

    /**
     * Adds the default details for this kind of profile and resets the name and some options;
     * minimumSpeed, type, value, unitsOfMeasure and suppressReminders keep their values.
     */
    public void loadDefaults(Context context) {
        MetricList metrics = details;
        // Tracking profiles get seven details at positions 0 to 6, numbered by the post-increment
        // in the order they are added. Other profiles get four details at positions 0 to 3.
        if (tracking) {
            int position = 0;
            metrics.addMetric(6, "Start time was %", 0, 0, position++, 0);
            metrics.addMetric(1, "Current time is %", 0, 0, position++, 0);
            metrics.addMetric(2, "Total riding time was %", 0, 1, position++, 0);
            metrics.addMetric(5, "Moving time was %", 0, 1, position++, 0);
            metrics.addMetric(4, "Distance ridden was %", 0, 0, position++, 0);
            metrics.addMetric(13, "Average Speed was %", 0, 0, position++, 0);
            metrics.addMetric(12, "Maximum Speed was %", 0, 0, position++, 0);
        }
        else {
            int thisDetail = 0;
            metrics.addMetric(1, "Current time is %", 0, 0, thisDetail++, 0);
            metrics.addMetric(4, "Distance is %", 0, 0, thisDetail++, 0);
            metrics.addMetric(2, "Riding time is %", 0, 1, thisDetail++, 0);
            metrics.addMetric(3, "Stopped for %", 0, 1, thisDetail++, 0);
        }
        name = "Cycling";
        defaultEnabled = true;
        doubleTapPass = 1;
        doubleTapSecondary = false;
        speakLostGps = false;
    }

    /**
     * Starts with an empty detail list, which loadDefaults fills.
     */
    public ProfileSettings(boolean fromTracking) {
        super(false);
        tracking = fromTracking;
        details = new MetricList();
    }

    /**
     * Copies every option except tracking and isCopy, which keep their defaults.
     */
    public ProfileSettings(ProfileSettings existing) {
        super(existing);
        details = new MetricList(existing.details);
        name = existing.name;
        minimumSpeed = existing.minimumSpeed;
        type = existing.type;
        value = existing.value;
        defaultEnabled = existing.defaultEnabled;
        doubleTapPass = existing.doubleTapPass;
        doubleTapSecondary = existing.doubleTapSecondary;
        speakLostGps = existing.speakLostGps;
        unitsOfMeasure = existing.unitsOfMeasure;
        suppressReminders = existing.suppressReminders;
    }

    /**
     * Parses "key~value" strings, ignores unknown keys, and MetricList reads the same set. For
     * example, "Name~a~b" sets name to "a". A known key with no value, like "Name" or "Name~",
     * throws ArrayIndexOutOfBoundsException, and a bad number throws NumberFormatException.
     */
    public ProfileSettings(Set<String> properties) {
        super(true);

        details = new MetricList(properties);
        Iterator<String> i = properties.iterator();
        unitsOfMeasure = -1;
        suppressReminders = -1;

        // Keys are applied in the set's iteration order; when two entries share a key, the last
        // one reached wins.
        while (i.hasNext()) {
            String key = i.next();
            String[] nameValue = key.split("~");
            if (nameValue[0].equals("Name")) {
                name = nameValue[1];
            }
            else if (nameValue[0].equals("Default")) {
                // Boolean.parseBoolean gives true only for "true" in any letter case, so any other
                // text turns the option off.
                defaultEnabled = Boolean.parseBoolean(nameValue[1]);
            }
            else if (nameValue[0].equals("MinimumSpeed")) {
                minimumSpeed = Integer.parseInt(nameValue[1]);
            }
            else if (nameValue[0].equals("Type")) {
                type = Integer.parseInt(nameValue[1]);
            }
            else if (nameValue[0].equals("Value")) {
                value = Integer.parseInt(nameValue[1]);
            }
            else if (nameValue[0].equals("DoubleTapPass")) {
                doubleTapPass = Integer.parseInt(nameValue[1]);
            }
            else if (nameValue[0].equals("DoubleTapSecondary")) {
                doubleTapSecondary = Boolean.parseBoolean(nameValue[1]);
            }
            else if (nameValue[0].equals("SpeakLostGPS")) {
                speakLostGps = Boolean.parseBoolean(nameValue[1]);
            }
            else if (nameValue[0].equals("UnitsOfMeasure")) {
                unitsOfMeasure = Integer.parseInt(nameValue[1]);
            }
            else if (nameValue[0].equals("SuppressReminders")) {
                suppressReminders = Integer.parseInt(nameValue[1]);
            }
        }
    }
}
