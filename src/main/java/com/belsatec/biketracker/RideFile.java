/*
 * Wraps a ride file or directory with the keys used to sort a listing: directories come first,
 * ordered by name, then files by modification time or by a date-based key. The static sort flags
 * are shared by every instance and choose the file order in compareTo.
 */
package com.belsatec.biketracker;

import android.text.format.DateFormat;

import java.io.File;
import java.util.Date;

@SuppressWarnings("SameParameterValue")
public class RideFile implements Comparable
{
    public static boolean sortByName = false, sortByDate = false;

    public String fileName = "";
    public String sortKey;
    public Boolean isDirectory = Boolean.FALSE;
    public Long lastModified;


    @SuppressWarnings("WeakerAccess")
    public RideFile(File reference)
    {
        super();

        fileName = reference.getName();

        if (reference.isDirectory())
        {
            sortKey = "_" + fileName;
            isDirectory = Boolean.TRUE;
        }
        else
        {
            //noinspection ConstantConditions - fileName is guaranteed to exist.
            int scanner = fileName.length() - 4;

            // Drops the last four characters, such as a .gpx extension; a name shorter than four
            // characters makes substring throw.
            fileName = fileName.substring(0, scanner);
            // Fallback key when the name does not parse as a date; the leading zeros make these
            // keys sort before date keys in ascending order.
            sortKey = "0000" + fileName;
            lastModified = reference.lastModified();

            DateParser parser = new DateParser();
            Date date = parser.parse(fileName);

            if (date != null)
            {
                String timePart = DateFormat.format("kkmm", date).toString();

                if (timePart.length() < 4)
                {
                    timePart = "0" + timePart;
                }

                // Keys take the form yyyyMMdd, a space, then kkmm, so plain string comparison
                // orders rides by date and time.
                String datePart = DateFormat.format("yyyyMMdd' '", date).toString();
                sortKey = datePart + timePart;
            }
        }
    }


    public int compareTo(Object input)
    {
        RideFile comparison = (RideFile)input;
        int result = 1;

        // Both files: newest modification first when sortByDate, else key ascending with
        // sortByName or descending by default.
        if ((!isDirectory) && (!comparison.isDirectory))
        {
            if (sortByDate)
            {
                result = comparison.lastModified.compareTo(lastModified);
            }
            else
            {
                if (sortByName)
                {
                    result = sortKey.compareTo(comparison.sortKey);
                }
                else
                {
                    result = -sortKey.compareTo(comparison.sortKey);
                }
            }
        }
        else
        {
            if (!isDirectory)
            {
                result = 1;
            }
            else
            {
                if (!comparison.isDirectory)
                {
                    result = -1;
                }
                else
                {
                    result = sortKey.compareTo(comparison.sortKey);
                }
            }
        }

        return result;
    }
}
