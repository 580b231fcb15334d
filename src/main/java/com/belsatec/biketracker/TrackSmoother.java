package com.belsatec.biketracker;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Buffers up to seven points and drops the second-oldest point when its heading change differs too
 * much from the next one. bearing holds the bearing to the next point, and turn holds
 * the heading change at the point.
 */
public class TrackSmoother {
    /**
     * Static, so the ids are shared by all instances and clear() resets them for all.
     */
    private static  int   pointIds = 0;
    private         ArrayList points = new ArrayList();
    /**
     * Threshold in degrees from "listSmoothing". It defaults to 10, and an unparsable value also
     * gives 10.
     */
    private         int   smoothing = 10;
    private         Date  lastTime = null;
    private         boolean needsTimes = false;

    public TrackSmoother() {
        // Reads the smoothing threshold from the preferences
        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                MainActivity.getInstance().getApplicationContext() );
        try {
            smoothing = Integer.parseInt(mySharedPreferences.getString("listSmoothing", "10"));
        }
        catch ( NumberFormatException ex ) {
            smoothing = 10;
        }
    }

    /**
     * True only when both heading changes have the same sign. A zero change, or a value below -900
     * at ptA, gives false.
     */
    private boolean sameTurnDirection( int ptA, int ptB ) {
        // Do both points turn in the same general direction (left/right)?
        boolean sameDirection = false;
        if ( ((TrackPoint)points.get(ptA)).turn < -900 )
            sameDirection = false;
        else if ( ((TrackPoint)points.get(ptA)).turn < 0 &&
                ((TrackPoint)points.get(ptB)).turn < 0 )
            sameDirection = true;
        else if ( ((TrackPoint)points.get(ptA)).turn > 0 &&
                ((TrackPoint)points.get(ptB)).turn > 0 )
            sameDirection = true;
        return sameDirection;
    }

    /**
     * Points without a time are given evenly spread times once the next timed point arrives.
     * lastTime must already hold an earlier timed point by then.
     */
    public void addPoint( GpxPoint point ) {
        // Wrap track point object with our own data
        TrackPoint wrapped = new TrackPoint( point, pointIds++ );
        points.add( wrapped );
        if ( point.time == null ) {
            // The time of this point has to be estimated later
            needsTimes = true;
        }
        else {
            // Now process any pending points that have no timestamps
            if ( needsTimes ) {
                // Make a guess at correct timestamps
                int count = 1;
                for ( int pos = 0; pos < points.size(); pos++ ) {
                    // Count the points still lacking a timestamp
                    if ( ((TrackPoint)points.get(pos)).track.time == null )
                        count++;
                }
                long dateInc = (point.time.getTime() -
                                lastTime.getTime()) / count;
                long dateNow = lastTime.getTime() + dateInc;
                for ( int pos = 0; pos < points.size(); pos++ ) {
                    TrackPoint entry = (TrackPoint)points.get(pos);
                    if ( entry.track.time == null  ) {
                        // Spread the missing times evenly between the known ones
                        entry.track.time = new Date( dateNow );
                        SimpleDateFormat timeCoder = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                        timeCoder.setTimeZone(TimeZone.getTimeZone("UTC"));
                        // The interpolated time with milliseconds becomes the point's name.
                        entry.track.name = timeCoder.format( entry.track.time );
                        dateNow += dateInc;
                    }
                }
                needsTimes = false;
            }
            // Set time to last timestamp (records must be ascending)
            lastTime = point.time;
        }

        int ptCount = points.size();
        if ( ptCount > 1 ) {
            // Bearing from the previous point to this one
            ((TrackPoint)points.get(points.size() - 2)).bearing =
            ((TrackPoint)points.get(points.size() - 2)).location.bearingTo( wrapped.location );

        }

        if ( ptCount > 2 ) {
            // Heading change at the previous point
            ((TrackPoint)points.get(points.size() - 2)).turn =
                ((TrackPoint)points.get(points.size() - 2)).bearing -
                ((TrackPoint) points.get(points.size() - 3)).bearing;
            if ( ((TrackPoint)points.get(points.size() - 2)).turn > 360 )
                ((TrackPoint)points.get(points.size() - 2)).turn -= 360;
            else if ( ((TrackPoint)points.get(points.size() - 2)).turn < -360 )
                ((TrackPoint)points.get(points.size() - 2)).turn += 360;
            // Normalise to the range -180..180
            if ( ((TrackPoint)points.get(points.size() - 2)).turn < -180 )
                ((TrackPoint)points.get(points.size() - 2)).turn += 360;
            else if ( ((TrackPoint)points.get(points.size() - 2)).turn > 180 )
                ((TrackPoint)points.get(points.size() - 2)).turn -= 360;
        }

        ptCount = points.size();
        // When an eighth point arrives, the oldest is discarded whether or not it was taken.
        if ( ptCount == 8 ) {
            points.remove( 0 );
            ptCount = 7;
        }

        if ( ptCount == 7 ) {
            // The two oldest points are ready to be handed out
            ((TrackPoint)points.get(0)).isPaused = true; ((TrackPoint)points.get(1)).isPaused = true;

            // (1) Do not dispose turn direction change that matches preceding direction
            boolean matchesBeforeA = sameTurnDirection(0, 1);
            boolean matchesBeforeB = sameTurnDirection(1, 2);

            // (2) Keep the point unless its heading change differs too much from the next one
            if ( Math.abs( ((TrackPoint)points.get(1)).turn -
                ((TrackPoint)points.get(2)).turn ) < smoothing ||
                    matchesBeforeA || matchesBeforeB ) {
            }
            else {
                points.remove( 1 );                 // Remove possible tangent point
                ptCount = 6;
            }
        }
    }

    public void clear() {
        points.clear();
        pointIds = 0;
    }

    public boolean hasPoints() {
        return points.size() > 0;
    }

    /**
     * Returns the oldest point once it is ready and not yet handed out, otherwise null. The list
     * must not be empty.
     */
    public GpxPoint takeReady() {
        // Point not available yet
        if ( !((TrackPoint)points.get(0)).isPaused || ((TrackPoint)points.get(0)).isMoving )
            return null;
        // Mark the point as handed out
        ((TrackPoint)points.get(0)).isMoving = true;
        return ((TrackPoint)points.get(0)).track;
    }

    /**
     * Removes the oldest point whether or not it is ready; one takeReady has handed out already is
     * dropped first. Returns null when the list is empty.
     */
    public GpxPoint pollPoint() {
        if ( points.size() > 0 && ((TrackPoint)points.get(0)).isMoving )
            points.remove( 0 );
        if ( points.size() == 0 )
            return null;
        return ((TrackPoint)points.remove( 0 )).track;
    }

}
