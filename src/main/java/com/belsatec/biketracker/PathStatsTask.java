/*
 * Reads a track's GPX file in the background and builds a polyline of every track point. When
 * point collection is on, it also sums the distance between timed points and records the point
 * where each whole kilometre, or mile for a non-metric summary, is first passed. The results go to
 * the listener in onPostExecute. Static helpers test whether the file is complete by comparing tag
 * counts: checkAndRepair finishes an unterminated file through GpxWriter, and trimToTrackSegment
 * cuts a complete file back to before its closing segment tag.
 */
package com.belsatec.biketracker;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Xml;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

import app.base.core.util.Util;

public class PathStatsTask extends AsyncTask<Void, Long, Void> {
    public PolylineOptions movingPoints = new PolylineOptions();
    /**
     * Holds one point per distance unit passed; it is filled only when collectPoints is set.
     */
    public PolylineOptions distancePoints = new PolylineOptions();
    public String trackName = "";
    private PathListener listener = null;
    private boolean collectPoints = false;
    private float totalDistance = 0;
    /**
     * Time in milliseconds of the previous timed point. Zero means no point has been seen yet, so
     * the first point adds no distance.
     */
    private long lastTime = 0;
    private int milestoneCount = 0;
    /**
     * These are set only once lastTime is non-zero, so they still hold 0,0 at the second timed
     * point and that step adds no distance.
     */
    private double lastLat = 0;
    private double lastLon = 0;
    private SimpleDateFormat sdf = null;
    /**
     * Metres per milestone: 1000 by default, or 1609.344 when the tracker summary is not metric.
     */
    private float unitMetres = 1000;

    @SuppressLint("SimpleDateFormat")
    public PathStatsTask(String trackName, boolean calculatePoints) {
        this.trackName = trackName;
        this.collectPoints = calculatePoints;
        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        // The unit is fixed when the task is built, from the tracker service's summary setting.
        if (!TrackerService.getInstance().trackSummary.isMetric()) {
            unitMetres = 1609.344f;
        }
    }

    /**
     * When the tag counts differ, the track is reopened through GpxWriter.resumeTrack and then
     * endTrack is called. A matching or unreadable file is left as it is.
     */
    public static void checkAndRepair(String trackName) {
        PathStatsTask check = new PathStatsTask(trackName, false);
        if (!check.isWellFormed()) {
            GpxWriter repair = new GpxWriter();
            repair.resumeTrack(trackName + ".gpx", null);
            repair.endTrack();
        }
    }
    /**
     * Runs through the entire XML document, looking to see if the count of start tags
     * matches the count of end tags.  If they match, it is presumed the file is good.
     *
     * @return true if the start and end tag counts match, or the file could not be read.
     */
    private boolean isWellFormed() {
        boolean result = true;
        FileReader reader = null;
        try {
            reader = new FileReader(MainActivity.getInstance().gpxFolder + trackName + ".gpx");
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);
            parser.nextTag();
            // nextTag has already passed the root start tag, which the loop never counts, while
            // the root end tag is counted. Starting ends at -1 evens this out. For example, a file
            // of root, trk, /trk, /root gives starts 1 and ends -1 + 2 = 1.
            int ends = -1;
            int starts = 0;
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                int evType = parser.getEventType();
                if (evType == XmlPullParser.START_TAG) {
                    starts++;
                } else if (evType == XmlPullParser.END_TAG) {
                    ends++;
                }
            }
            if (ends != starts) {
                result = false;
            }
        } catch (Exception ignore) {
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (Exception ignore) { }
            }
        }
        return result;
    }

    /**
     *  Cuts a well-formed track file off before its closing </trkseg> line.
     */
    public static void trimToTrackSegment(String trackName) {

        PathStatsTask pathStats = new PathStatsTask(trackName, false);
        // The check runs before the read. A file whose counts differ is still read, but it is
        // never rewritten.
        boolean wellFormed = pathStats.isWellFormed();
        final File file = new File(MainActivity.getInstance().gpxFolder, trackName + ".gpx");

        /// READ IN THE CONTENTS OF THE FILE
        StringBuilder stringBuilder = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                // Reading stops at the first line containing the closing segment tag, so that line
                // and everything after it are dropped. Each kept line is written back with CRLF
                // endings.
                if (line.contains("</trkseg>")) {
                    break;
                }
                stringBuilder.append(line).append("\r\n");
            }
            br.close();
        } catch (IOException ignore) {
        }

        // WRITE THE TRIMMED CONTENT BACK TO THE FILE
        if (wellFormed) {
            try {
                // Opening the stream truncates the file. If reading failed partway, the file is
                // rewritten with only the lines read up to that point.
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write((stringBuilder.toString().getBytes()));
                } catch (Exception exc) {
                    Util.log("Read Error: %0", exc.getMessage());
                } finally {
                    fos.close();
                }
            } catch (Exception ignore) {
            }
        }
    }

    public void setListener (PathListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // READ THE XML FILE
        FileReader reader = null;
        try {

            reader = new FileReader(MainActivity.getInstance().gpxFolder + trackName + ".gpx");
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);
            parser.nextTag();
            // SEARCH THROUGH XML FOR TRACK POINT LINES
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("trkpt")) {
                        // Latitude and longitude are taken by attribute position rather than by
                        // name, so each trkpt must list lat first and lon second.
                        double lat = Double.parseDouble(parser.getAttributeValue(0));
                        double lng = Double.parseDouble(parser.getAttributeValue(1));
                        if (collectPoints) {
                            // Find the time
                            while (parser.getName() == null
                                        || !parser.getName().equalsIgnoreCase("time")) {
                                if (parser.next() == XmlPullParser.END_DOCUMENT) {
                                    return null;
                                }
                            }
                            parser.next();
                            int len = parser.getText().length();
                            // An empty text event is skipped with one more step before the time is
                            // parsed.
                            if (len == 0) {
                                parser.next();
                            }
                            long newTime = sdf.parse(parser.getText()).getTime();
                            if (lastTime > 0) {
                                long elapsed = newTime - lastTime;
                                float dist = 0;
                                // Don't include distance for initial points exactly zero.
                                if (lastLat != 0 || lastLon != 0) {
                                    float[] rez = new float[1];
                                    Location.distanceBetween(lastLat, lastLon, lat, lng, rez);
                                    dist = rez[0];
                                }
                                lastLat = lat;
                                lastLon = lng;
                                // Gives speed in km/h as metres per second times 3.6. For example,
                                // 10 m in 5000 ms gives (10 / 5) * 3.6 = 7.2 and counts, while 2 m
                                // in 5000 ms gives 1.44 and is dropped.
                                float currentSpeed = (dist / (elapsed/1000.0f)) * 3.6f;
                                // only count distance covered faster than 2 km/h
                                if (currentSpeed > 2.0) {
                                    totalDistance += dist;
                                }
                                // Mark the point where each further distance unit is passed.
                                if ((int)(totalDistance / unitMetres)
                                        > milestoneCount) {
                                    milestoneCount = (int)(totalDistance / unitMetres);
                                    distancePoints.add(new LatLng(lat,lng));
                                }
                            }
                            lastTime = newTime;
                        }
                        // Every trkpt joins the line, timed or not.
                        movingPoints.add(new LatLng(lat, lng));
                    }
                }
            }
        } catch (Exception exc) {
            // A read or parse failure ends the scan and keeps the points gathered until then.
            Util.log("Error: %0", exc.getMessage());
        }
        finally {
            if (reader != null) {
                try { reader.close(); } catch (Exception ignore) { }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Without a listener, the results remain only in the public fields.
        if (this.listener != null) {
            listener.onPathComputed(movingPoints, distancePoints);
        }
        super.onPostExecute(result);
    }
}
