/*
 * One point's position, elevation, name and time, as public fields.
 */
package com.belsatec.biketracker;

import java.util.Date;

@SuppressWarnings("WeakerAccess")
public class GpxPoint
{
    public double latitude = 0, longitude = 0, elevation = 0;
    public String name = "";
    public Date time = null;
}
