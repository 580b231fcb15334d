package com.belsatec.biketracker;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Parse date strings in a predefined set of formats.
 */
public class DateParser {
    
    // list of formats to parse a date, each item is a date format or a format and cutoff specified with a delimiter.
    private ArrayList formats = null;
    
    public DateParser() {
        formats = new ArrayList();
        // The cutoff 20 is the length of text this pattern matches: 11 for the date, 4 for " at "
        // and 5 for the time.
        formats.add("dd-MMM-yyyy' at 'kk.mm~" + 20);
        formats.add("dd-MMM-yyyy' at 'kk-mm~" + 20);
        // Without a cutoff, only the first 11 characters are parsed, the length of the pattern
        // itself.
        formats.add("dd-MMM-yyyy");
    }

    @SuppressLint("SimpleDateFormat")
    public Date parse(String dateString) {
        for (int i=0; i<formats.size(); i++) {
            String format = (String)formats.get(i);
            int dateCutoff = format.length();
            if (format.contains("~")) {
                String[] split = format.split("~");
                format = split[0];
                dateCutoff = Integer.parseInt(split[1]);
            }            
            SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            try {
                // Text shorter than the cutoff, null text or a mismatch throws here, and the next
                // format is tried. Null is returned when none fit.
                Date result = dateFormat.parse(dateString.substring(0,dateCutoff));
                return result;
            } catch (Exception e) {
            }
        }
        return null;
    }
}
