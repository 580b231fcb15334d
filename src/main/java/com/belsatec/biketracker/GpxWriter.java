/*
 * Writes a GPX track file under gpxFolder as plain appended text. startTrack deletes any old file
 * and writes the header and the opening trk and trkseg tags. formatPoint produces one trkpt for
 * each Location, and endTrack closes the document. resumeTrack reopens a track without a header
 * and replays earlier points from a MockLocationSource. Point times go through fixGpsTime before
 * formatting.
 */
package com.belsatec.biketracker;

import android.annotation.SuppressLint;
import android.location.Location;

import app.base.core.util.Util;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Writes a GPX track by appending text to one file under gpxFolder; nothing is written while writing
 * is false.
 */
public class GpxWriter
{
	private String fileName = "";
	private boolean writing = false;
	/**
	 * Set to GMT in the constructor, so the literal 'Z' in the pattern matches the output.
	 */
	private SimpleDateFormat dateFormat = null;
	
	/**
	 * Times dated 2017 or later (year taken in the default time zone) are returned unchanged.
	 * Earlier times move forward 1024 weeks (7168 days), then their hour of day is set to the
	 * current hour while minutes and seconds stay. For example, at 14:10 a shifted point at 11:30
	 * gains 3 hours.
	 */
	public static long fixGpsTime(long pointTime)
	{
		long correctTime = pointTime;
		Date now = new Date();
		Calendar nowCal = Calendar.getInstance();
		nowCal.setTime(now);
		int nowHours = nowCal.get(Calendar.HOUR_OF_DAY);
		int nowMinutes = nowCal.get(Calendar.MINUTE);

		Date pointDate = new Date(pointTime); 
		Calendar cal = Calendar.getInstance();
		cal.setTime(pointDate);
		int year = cal.get(Calendar.YEAR);
		if (year<2017)
		{
			// points dated before 2017 are moved forward by 1024 weeks
			cal.add(Calendar.DATE, 1024*7);
			int pointHours = cal.get(Calendar.HOUR_OF_DAY);
			int pointMinutes = cal.get(Calendar.MINUTE);
			if (nowHours != pointHours)
			{
				int hourAdjust = nowHours;
				// If it is exactly on the hour now and the point is at minute 59, the target is
				// the previous hour. At 14:00, a point at 13:59 gets delta 0, not +1.
				if ((nowMinutes == 0) && (pointMinutes == 59))
				{
					--hourAdjust;
				}
				int deltaHours = hourAdjust-pointHours;
				cal.add(Calendar.HOUR_OF_DAY, deltaHours);
				// Makes the calendar recompute its fields; the returned value is not kept.
				cal.getTime();
			}
			correctTime = cal.getTime().getTime();
		} 
		return correctTime;
	}
	
	
	@SuppressLint("SimpleDateFormat")
	public GpxWriter()
	{
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		TimeZone gmt = TimeZone.getTimeZone("GMT");
		dateFormat.setTimeZone(gmt);
	}

	/**
	 * Returns "" when writing is off or when append is true; only a non-appending call returns the
	 * trkpt text.
	 */
	public String formatPoint(Location point, boolean append)
	{
		String text = "";
		if (writing)
		{
			StringBuilder sb = new StringBuilder();
			// Util.format fills %0 with latitude and %1 with longitude.
			String temp = Util.format("\t<trkpt lat=\"%0\" lon=\"%1\">\r\n", point.getLatitude(), point.getLongitude());
			sb.append(temp);
			
			long gpsTime = fixGpsTime(point.getTime());
			String d = dateFormat.format(gpsTime);
			temp = Util.format("\t\t<time>%0</time>\r\n", d);
			sb.append(temp);
			
			sb.append("\t</trkpt>\r\n");
			if (append)
			{
				String all = sb.toString();
				appendText(all);
			}
			else
			{
				text = sb.toString();
			}
		}
		return text;
	}
	
	public void endTrack()
	{
		if (writing)
		{
			String text = "</trkseg>\r\n</trk>\r\n</gpx>\r\n";
			appendText(text);
		}
	}
	
	public void startTrack(String filename)
	{
		this.fileName = filename;
		File file = new File(MainActivity.getInstance().gpxFolder+this.fileName);
		// The old file is deleted because appendText always opens in append mode; otherwise a new
		// track would be added after an old one.
		file.delete();
		// writing must be set before appendText, or the header would be dropped.
		this.writing = true;
		StringBuilder sb = new StringBuilder();
		sb.append("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" ");
		sb.append("xmlns:gpxdata=\"http://www.cluetrust.com/XML/GPXDATA/1/0\" ");
		sb.append("xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\" ");
		sb.append("xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\" ");
		sb.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
		sb.append("creator=\"http://sportstracklive.com\" version=\"1.0\" ");
		sb.append("xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 ");
		sb.append("http://www.topografix.com/GPX/1/1/gpx.xsd ");
		sb.append("http://www.garmin.com/xmlschemas/GpxExtensions/v3 ");
		sb.append("http://www.garmin.com/xmlschemas/GpxExtensionsv3.xsd ");
		sb.append("http://www.garmin.com/xmlschemas/TrackPointExtension/v1 ");
		sb.append("http://www.garmin.com/xmlschemas/TrackPointExtensionv1.xsd\">\r\n");
		sb.append("<trk>\r\n");
		sb.append("<trkseg>\r\n");

		appendText(sb.toString());
	}
	
	public void resumeTrack(String filename, MockLocationSource reopenData)
	{
		// No delete and no header here, so the file must already begin with one written by
		// startTrack.
		this.fileName = filename;
		this.writing = true;
		
		Util.log("reopen %0", filename);

		if (reopenData != null)
		{
			float[] diff = new float[1];
			// Used only for the log line.
			Location.distanceBetween(reopenData.startLat, reopenData.startLng, reopenData.endLat, reopenData.endLng, diff);
			Util.log("Elapsed Distance = %0 | Time = %1", diff[0], reopenData.getDuration());
		}

		if (reopenData != null)
		{
			StringBuilder sb2 = new StringBuilder();
			// start is called before the hasNext and nextLocation loop; the points are formatted
			// with append false and written in one appendText call.
			reopenData.start();
			while (reopenData.hasNext())
			{
				Location loc = reopenData.nextLocation();
				String oldBody = formatPoint(loc, false);
				sb2.append(oldBody);
			}
			appendText(sb2.toString());
		}
	}

	/**
	 * Opens the file in append mode on every call. The path is plain concatenation, so gpxFolder
	 * must end with a separator. Write errors are logged and dropped.
	 */
	public void appendText(String text)
	{
		if (this.writing)
		{
			try (FileOutputStream fos = new FileOutputStream(MainActivity.getInstance().gpxFolder+this.fileName, true))
			{
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				OutputStreamWriter osw = new OutputStreamWriter(bos); 
				BufferedWriter writer = new BufferedWriter(osw);
				writer.write(text);
				writer.flush();
				writer.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Util.log("Write GPX Error: %0", e.getMessage());
			}
		}
	}
	
}
