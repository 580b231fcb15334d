/*
 * Generates synthetic location fixes spaced evenly along a straight line between a start and an
 * end fix, one step per whole second of the time between them. Callers fill the public start and
 * end fields, call start(), then read fixes with nextLocation() while hasNext() is true.
 */
package com.belsatec.biketracker;

import android.location.Location;

import app.base.core.util.Util;

@SuppressWarnings("WeakerAccess")
public class MockLocationSource
{
    public double startLat = 0, startLng = 0;
    public long startTime = 0;

    public double endLat = 0, endLng = 0;
    public long endTime = 0;

    private double curLat = 0, curLng = 0;
    private long curTime = 0;

    private double stepLat = 0, stepLng = 0;
    private long stepTime = 0, remainingSteps = 0;


    public long getDuration()
    {
        return (endTime - startTime);
    }


    public Location nextLocation()
    {
        Location result = new Location("");

        result.setLatitude(curLat);
        result.setLongitude(curLng);
        result.setTime(curTime);

        curLat += stepLat;
        curLng += stepLng;
        curTime += stepTime;

        remainingSteps--;

        return result;
    }


    public boolean hasNext()
    {
        return (remainingSteps > 0);
    }


    public void start()
    {
        curLat = startLat;
        curLng = startLng;
        curTime = startTime;

        // Integer division: 5500 ms gives 5 steps, each 1100 ms and a fifth of the distance.
        remainingSteps = getDuration() / 1000;

        Util.log("Total Increments = %0", remainingSteps);

        // Less than a second between the fixes leaves no point to fill in.
        if (remainingSteps <= 0)
        {
            return;
        }

        stepLat = (endLat - startLat) / remainingSteps;
        stepLng = (endLng - startLng) / remainingSteps;

        stepTime = getDuration() / remainingSteps;

        // Consumes the start point itself, so with 5 steps the next four calls return steps one to
        // four and the end point is not returned.
        nextLocation();
    }
}
