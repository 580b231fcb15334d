/*
 * Loads a track's summary from its .sum XML file in the summary folder into public fields. These
 * are a date from milliseconds, a raw comma-separated date, a tweak factor, distance, time, moving
 * time, and up to seven accuracy counts with their sum. A missing file or bad value is logged and
 * stops loading, leaving later fields at their defaults. formatSummary then fills a format string
 * with the six parts of the raw date.
 */
package com.belsatec.biketracker;

import android.util.Xml;

import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

import app.base.core.util.Util;

/**
 * I provide a set of meta data items for a track stored in <trackName.sum>
 */
public class TrackSummary {

    public Date date = null;
    public float tweak  = 1.0f;
    public float dist = 0.0f;
    public long duration = 0;
    public long total = 0;
    /**
     * Counts for accuracy1 to accuracy7 are stored at indexes 0 to 6, and accuracyTotal is their
     * running sum.
     */
    public int[] accuracies = new int[7];
    public int accuracyTotal = 0;

    private String rawDate = "";

    public TrackSummary(String trackName) {
        FileReader reader = null;
        try {
            // See if we can open the file
            reader = new FileReader(MainActivity.getInstance().sumFolder + trackName + ".sum");
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);
            parser.nextTag();
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("date")) {
                        parser.next();
                        long millis = Long.parseLong(parser.getText());
                        date = new Date(millis);
                    }
                    else if (parser.getName().equalsIgnoreCase("rawdate")) {
                        parser.next();
                        rawDate = parser.getText();
                    }
                    else if (parser.getName().equalsIgnoreCase("tweak")) {
                        parser.next();
                        tweak = Float.parseFloat(parser.getText());
                    }
                    else if (parser.getName().equalsIgnoreCase("distance")) {
                        parser.next();
                        // The stored value is divided by 1000, so 12345 becomes 12.345.
                        dist = Float.parseFloat(parser.getText()) / 1000.0f;
                    }
                    else if (parser.getName().equalsIgnoreCase("time")) {
                        parser.next();
                        duration = Long.parseLong(parser.getText());
                    }
                    else if (parser.getName().equalsIgnoreCase("moving")) {
                        parser.next();
                        total = Long.parseLong(parser.getText());
                    }
                    else if (parser.getName().startsWith("accuracy")) {
                        String anum = parser.getName();
                        // The last character of the tag name picks the slot, so accuracy3 goes to
                        // index 2. A final digit of 0, 8 or 9 gives an index outside 0 to 6, and
                        // the exception ends loading.
                        int acci = Integer.parseInt(anum.substring(anum.length() - 1)) - 1;
                        parser.next();
                        anum = parser.getText();
                        accuracies[acci] = Integer.parseInt(anum);
                        accuracyTotal += accuracies[acci];
                    }
                }
            }
        } catch (Exception exc) {
            Util.log("Error: %0", exc.getMessage());
        } finally {
            try {
                // Without a raw date, build one from the date in milliseconds, if there is one
                if (rawDate.length() == 0 && date != null) {
                    GregorianCalendar gc = new GregorianCalendar(Locale.US);
                    gc.setTime(date);
                    // No time zone is set on the format, so the built string uses the default time
                    // zone.
                    rawDate = new SimpleDateFormat("yyyy,MM,dd,HH,mm,ss",
                            Locale.US).format(gc.getTime());
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ignore) { }
        }
    }

    public String formatSummary(String format) {
        // Needs six comma-separated parts that fill %0 to %5 as year, month, day, hour, minute,
        // second. Parts missing from rawDate, as when the summary had no date, are left empty.
        String[] pieces = (rawDate + ",,,,,").split(",", -1);
        return Util.format(format, pieces[0], pieces[1], pieces[2], pieces[3], pieces[4], pieces[5]);
    }
}
