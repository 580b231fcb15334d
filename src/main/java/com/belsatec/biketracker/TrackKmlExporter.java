/*
 * Exports a track as a KML file in the background. It first finishes the GPX file if it was left
 * unterminated. It then reads each point's position, elevation and time, and feeds the points
 * through a TrackSmoother. Extra smoothing passes set by a preference may follow, and the points
 * are written as gx:coord and when entries through KmlWriter. Afterwards it resets the main
 * activity's activity indicator.
 */
package com.belsatec.biketracker;

import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

import app.base.core.util.Util;

public class TrackKmlExporter extends AsyncTask<Void, Integer, Void> {

    private String trackName = "";
    /**
     * Holds smoothed points in file order; each extra pass replaces the list.
     */
    private ArrayList<GpxPoint> points = new ArrayList<>();
    private TrackSmoother filter = new TrackSmoother();

    public TrackKmlExporter(String trackName) {
        this.trackName = trackName;
    }

    public boolean hasKml() {
        File track = new File(MainActivity.getInstance().kmlFolder + trackName + ".kml");
        return track.exists();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // CLOSE THE GPX FILE IF IT WAS LEFT UNTERMINATED
        PathStatsTask.checkAndRepair(trackName);

        // The point being built from the current trkpt and its child elements.
        GpxPoint prev = new GpxPoint();

        // READ THE XML FILE
        FileReader reader = null;
        points.clear();
        try {
            reader = new FileReader(MainActivity.getInstance().gpxFolder + trackName + ".gpx");
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);
            parser.nextTag();
            // True while no point is pending, which is at the start and just after a time element
            // saved one. A trkpt seen while skip is false means the previous point had no time, so
            // that point is saved then. A last trkpt without a time element is never handed to the
            // filter.
            boolean skip = true;

            // SEARCH THROUGH XML FOR TRACK POINT LINES
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("trkpt")) {
                        // Save the last point, because now we have all its data
                        if (!skip) {
                            filter.addPoint(prev);
                            GpxPoint smoothed = filter.takeReady();
                            if (smoothed != null) {
                                points.add(smoothed);
                            }
                            prev = new GpxPoint();
                        }
                        skip = false;
                        // Read point coordinates from attributes
                        String attr = parser.getAttributeValue(null, "lon");
                        if (attr != null) {
                            prev.longitude = Double.parseDouble(attr);
                        }
                        attr = parser.getAttributeValue(null, "lat");
                        if (attr != null) {
                            prev.latitude = Double.parseDouble(attr);
                        }
                    } else if (parser.getName().equalsIgnoreCase("ele")) {
                        // Steps to the element text. Text that is not a number throws, which ends
                        // the whole read through the catch below.
                        parser.next();
                        String attr = parser.getText();
                        if (attr != null) {
                            prev.elevation = Double.parseDouble(attr);
                        }
                    } else if (parser.getName().equalsIgnoreCase("time")) {
                        parser.next();
                        String timeStr = parser.getText();
                        // The raw time text is kept in name and later written as the KML when
                        // value; time receives the parsed Date.
                        prev.name = timeStr;
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        try {
                            prev.time = sdf.parse(timeStr);
                        } catch (ParseException exc) {
                            // The parsed time stays unset.
                        }

                        // Now save the point
                        filter.addPoint(prev);
                        GpxPoint smoothed = filter.takeReady();
                        if (smoothed != null) {
                            points.add(smoothed);
                        }
                        prev = new GpxPoint();
                        skip = true;
                    }
                }
            }

            // Takes out the points the filter still holds after the last element, so the end of
            // the track is kept.
            while (filter.hasPoints()) {
                points.add(filter.pollPoint());
            }
        } catch (Exception exc) {
            Util.log("Error: %0", exc.getMessage());
        }
        finally {
            if (reader != null) {
                try { reader.close(); } catch (Exception ignore) { }
            }
        }

        // listPasses is a string preference that defaults to 1. The loop below runs passes minus 1
        // extra times, so 1 means only the read-time smoothing. A value that is not an integer
        // throws here, outside the try above.
        int passes = Integer.parseInt(
            PreferenceManager.getDefaultSharedPreferences(
                    MainActivity.getInstance().getApplicationContext())
                .getString("listPasses", "1"));
        // Smooth out the points
        for (int pass = 1; pass < passes; pass++) {
            ArrayList<GpxPoint> newPoints = new ArrayList<>();
            // Clears the filter so nothing from the previous pass carries over.
            filter.clear();
            for (int i = 0; i < points.size(); i++) {
                filter.addPoint(points.get(i));
                GpxPoint smoothed = filter.takeReady();
                if (smoothed != null) {
                    newPoints.add(smoothed);
                }
            }
            while (filter.hasPoints()) {
                newPoints.add(filter.pollPoint());
            }

            // Stops early once a pass leaves the point count unchanged. For example, with passes
            // 3, if pass 1 keeps 500 of 500 points, pass 2 is skipped, though pass 1's list is
            // still kept.
            boolean done = points.size() == newPoints.size();
            points = newPoints;
            if (done) {
                break;
            }
        }

        // WRITE OUT KML HEADER
        KmlWriter writer = new KmlWriter();
        writer.startFile(trackName + ".kml");

        // LOOP THROUGH POINTS, BUILD AND WRITE KML
        StringBuilder posItem = new StringBuilder();
        for (int i = 0; i < points.size(); i++) {
            double lat = points.get(i).latitude;
            double lng = points.get(i).longitude;
            double elevation = points.get(i).elevation;
            String time = points.get(i).name;
            // Each point becomes a gx:coord of longitude, latitude, elevation and a constant 0,
            // followed by a when holding the raw time text.
            posItem.append(Util.format("<gx:coord>%0 %1 %2 %3</gx:coord><when>%4</when>",
                    lng, lat, elevation, 0, time));
            // Text goes to the writer once it passes 1,024,000 characters, so the buffer does not
            // grow with the whole track; the rest is written after the loop.
            if (posItem.length() > 1024000) {
                writer.appendText(posItem.toString());
                posItem = new StringBuilder();
            }
        }
        if (posItem.length() > 0) {
            writer.appendText(posItem.toString());
        }
        writer.endFile();

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs whether or not reading succeeded, calling reset(false) on the main activity's
        // activity indicator.
        MainActivity.getInstance().activityIndicator.reset(false);
        super.onPostExecute(result);
    }
}
