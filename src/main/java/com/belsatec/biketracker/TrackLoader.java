/*
 * Builds a route in memory from JSON or from a TCX course, walks the next/previous links of the
 * resulting points, and thins them. Callers choose the source with loadFromJson or loadFromFile;
 * each sets the fields that doInBackground reads and then starts the task, and because an
 * AsyncTask executes only once, each instance serves one load. onPostExecute then keeps or clears
 * the points and reports to the StateListener. simplifyPoints replaces the shared points list, so
 * indexes given to getPoint refer to the thinned list. findNearest and isFarFromTrack search
 * outward along the links from a start point, while loadDateFrom only reads a date from a file.
 */
package com.belsatec.biketracker;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Xml;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import app.base.core.util.Util;

/**
 * Loads a route on a background thread into a doubly linked list of RoutePoint, then thins it
 * with simplifyPoints. The source is JSON (an object or text) or a TCX file named by baseName. The
 * Boolean result tells the listener whether the route is kept.
 */
@SuppressLint("SimpleDateFormat")
public class TrackLoader extends AsyncTask<Void, Void, Boolean> {

    /**
     * baseName names the TCX file and is cleared when points are discarded; a non-null jObj or
     * non-empty jsonText selects the JSON path in doInBackground; name comes from the JSON route
     * or from the loadFromFile argument.
     */
    private String baseName = "", jsonText = "", name = "";
    /**
     * jsonMode, set only by loadFromJson, makes a JSON load also write an .rwg file; keepRwg makes
     * a TCX load report success however few course points were matched.
     */
    private boolean jsonMode = false, keepRwg = false, started = false;
    /**
     * Holds the JSON updated_at value, the first course-point time in a TCX file, or whatever
     * loadDateFrom finds; it is null until one of these sets it.
     */
    private Date date = null;
    private JSONObject jObj = null;
    /**
     * Route points in order; simplifyPoints replaces this list and sets each listed point's index
     * to its position.
     */
    private ArrayList<RoutePoint> points = new ArrayList<RoutePoint>();
    private StateListener listener = null;
    private SimpleDateFormat dateFmt = null, isoFmt = null;

    public TrackLoader(StateListener listener) {
        init(listener);
    }

    public TrackLoader(StateListener listener, boolean keepRwg) {
        this.keepRwg = keepRwg;
        init(listener);
    }

    private void init(StateListener listener) {
        this.listener = listener;
        // Both formats read times as GMT; dateFmt needs a literal trailing Z and no fractional
        // seconds, so callers cut the fraction off before parsing.
        dateFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        isoFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        isoFmt.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Resets the same state that onPostExecute resets after a failed load.
     */
    public void clearPoints() {
        points.clear();
        baseName = "";
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved before the prefix test;
     * the added separator keeps a sibling such as /rwg2/x from matching the folder /rwg.
     */
    private static boolean isInsideFolder(File folder, File target) throws IOException {
        String folderPath = folder.getCanonicalPath();
        if (!folderPath.endsWith(File.separator)) {
            folderPath += File.separator;
        }
        return target.getCanonicalPath().startsWith(folderPath);
    }

    /**
     * Writes the total distance on the first line and the whole source JSON on the second, each
     * ending in CRLF, and replaces any existing file. A name that resolves outside rwgFolder, such
     * as one containing "../", is logged and nothing is written.
     */
    private void writeRwgFile(String fileName, double totalDistance) {
        try {
            String rwgFolder = MainActivity.getInstance().rwgFolder;
            File rwgFile = new File(rwgFolder + fileName + ".rwg");
            if (!isInsideFolder(new File(rwgFolder), rwgFile)) {
                Util.log("Write RWG Error: %0", "Invalid route name " + fileName);
                return;
            }
            FileOutputStream fOut = new FileOutputStream(rwgFile, false);
            BufferedOutputStream bOut = new BufferedOutputStream(fOut);
            OutputStreamWriter osw = new OutputStreamWriter(bOut);
            BufferedWriter bw = new BufferedWriter(osw);
            bw.write(Double.toString(totalDistance) + "\r\n");
            bw.write(jObj.toString() + "\r\n");
            bw.flush();
            bw.close();
        } catch (Exception e) {
            e.printStackTrace();
            Util.log("Write RWG Error: %0", e.getMessage());
        }
    }

    /**
     * Finds the point whose segment path lies nearest cLoc by walking outward from lastClosest,
     * one step backward and one forward per round, and keeping the smallest distanceFromPath.
     * Points with segmentLength 0 are not candidates. When lastClosest is null the middle point is
     * used, so the list must not be empty.
     */
    public RoutePoint findNearest(Location cLoc, RoutePoint lastClosest, boolean limit, double checkRange, double exactRange, boolean forwardOnly) {
        // Search outward from the last closest point, or from the middle of the route
        RoutePoint closest = null;
        if (lastClosest == null) {
            lastClosest = points.get(points.size() / 2);
        }
        // This sentinel exceeds any expected distance; if no candidate beats it, the method
        // returns null.
        int shortestDistance = 8888888;
        // With forwardOnly, before is null from the start, so only lastClosest.next onward is
        // checked and lastClosest itself is skipped.
        RoutePoint before = forwardOnly ? null : lastClosest, after = lastClosest.next;
        while ((before != null) || (after != null)) {

            // Check before
            if (before != null) {
                if (before.segmentLength > 0) {
                    int distance = before.distanceFromPath(cLoc, true);
                    if (distance < shortestDistance) {
                        closest = before;
                        shortestDistance = distance;
                    }
                }
                before = before.previous;
                // A direction ends when it strays more than checkRange from lastClosest (only when
                // checkRange > 0) or, with limit, reaches an index above half the point count;
                // with 200 points, for example, it stops at index 101.
                if (before != null) {
                    // If we should stop checking, set previous to null.
                    if ((checkRange > 0 && lastClosest.distanceDifference(before) > checkRange) ||
                            (limit && before.index > points.size() / 2)) {
                        before = null;
                    }
                }
            }

            // Check after
            if (after != null) {
                if (after.segmentLength > 0) {
                    int distance = after.distanceFromPath(cLoc, true);
                    if (distance < shortestDistance) {
                        closest = after;
                        shortestDistance = distance;
                    }
                }
                after = after.next;
                if (after != null) {
                    // If we should stop checking, set next to null
                    if ((checkRange > 0 && lastClosest.distanceDifference(after) > checkRange) ||
                            (limit && after.index > points.size() / 2)) {
                        after = null;
                    }
                }
            }

            // Finished when you're very near the path.
            if (exactRange > 0 && shortestDistance < exactRange) {
                // An exactRange of 0 or less disables this early exit, so the walk continues until
                // both directions have ended.
                break;
            }
        }
        return closest;
    }


    /**
     * Searches linearly for a point with exactly equal latitude, longitude and time; TCX course
     * points use it to find the track point their notes belong to, and any mismatch at all gives
     * null.
     */
    RoutePoint findPoint(double latitude, double longitude, long time) {
        int i = 0;
        while (i < points.size()) {
            RoutePoint point = points.get(i);
            boolean eq = point.latitude == latitude && point.longitude == longitude;
            if (eq && point.time == time) {
                return points.get(i);
            }
            i++;
        }
        return null;
    }

    /**
     * Indexes the current list, which is the thinned one after simplifyPoints; an index out of
     * range throws.
     */
    public RoutePoint getPoint(int i) {
        return points.get(i);
    }

    /**
     * Uses the JSON path when jObj is set or jsonText is non-empty; otherwise it reads
     * baseName.tcx from tcxFolder. The JSON path returns true, while a TCX load returns true only
     * with keepRwg or more than two matched course points. In both cases the announcer's
     * routeLoaded call runs in finally, on this background thread.
     */
    @Override
    protected Boolean doInBackground(Void... params) {

        // Clear points
        points.clear();

        // Load in background
        if (jObj != null || jsonText.length() > 0) {
            try {

                // Create route object and get name and distance
                if (jObj == null) {
                    // Text is parsed only when no object was passed in, because loadFromJson sets
                    // jObj directly.
                    jObj = new JSONObject(jsonText);
                }
                JSONObject route = jObj.getJSONObject("route");
                // updated_at must match isoFmt, with no zone suffix and read as GMT; a mismatch
                // throws ParseException before any point is added, leaving the list empty.
                date = isoFmt.parse(route.getString("updated_at"));
                name = route.getString("name");
                Util.log("Name = %0 | Date = %1", name, date.toString());
                JSONObject metrics = route.getJSONObject("metrics");
                // This distance does not affect the points; it is only written to the .rwg file.
                double distance = metrics.getDouble("distance");

                // Loop through and create coordinates
                JSONArray trackPoints = route.getJSONArray("track_points");
                int ptCt = trackPoints.length();
                RoutePoint point3 = null;
                for (int i = 0; i < ptCt; i++) {
                    // Each point is built from the one created just before it (null for the
                    // first); the first and last points get fixed notes that course points may
                    // replace later.
                    point3 = new RoutePoint(point3);
                    points.add(point3);
                    JSONObject point = trackPoints.getJSONObject(i);
                    point3.loadFromJson(point);
                    if (i == 0) {
                        point3.notes = "Start of route";
                    }
                }
                if (point3 != null) {
                    point3.notes = "End of route";
                }

                // Create array of note points
                JSONArray coursePoints = route.getJSONArray("course_points");
                ptCt = coursePoints.length();

                // Loop through course points and replace notes
                for (int i = 0; i < ptCt; i++) {
                    // A course point needs both a note "n" and a point index "i"; indexes past the
                    // end are ignored.
                    if (coursePoints.getJSONObject(i).has("n") && coursePoints.getJSONObject(i).has("i")) {
                        int coursePointIndex = coursePoints.getJSONObject(i).getInt("i");
                        if (coursePointIndex < points.size()) {
                            RoutePoint pt = points.get(coursePointIndex);
                            // Moves forward past points whose segmentLength is under 2, the same
                            // threshold simplifyPoints uses to drop points, and stops at the last
                            // point.
                            while (pt.next != null && pt.segmentLength < 2) {
                                pt = pt.next;
                            }
                            pt.setNotes(coursePoints.getJSONObject(i).getString("n"));
                        }
                    }
                }

                // simplify route
                simplifyPoints();

                // Only loads started by loadFromJson save an .rwg copy, named after the route's
                // name.
                if (jsonMode) {
                    writeRwgFile(name, distance);
                }

            } catch (JSONException e) {
                Util.log("Error Creating Route: %0", e.getMessage());
                e.printStackTrace();
            } catch (ParseException e) {
                Util.log("Error Extrating Date: %0", e.getMessage());
                e.printStackTrace();
            } finally {
                TrackerService.getInstance().announcer.routeLoaded();
            }

        } else // Load from TCX file
        {
            // Read XML file
            boolean inCourse = false, inTrkpt = false;
            // Latitude, longitude and time of the current course point; they must appear before
            // its Notes element for the matching track point to be found.
            double trackLatitude = 0, trackLongitude = 0;
            long trackTime = 0;
            FileReader fr = null;
            int courseCount = 0;

            try {
                fr = new FileReader(MainActivity.getInstance().tcxFolder + baseName + ".tcx");
                XmlPullParser parser = Xml.newPullParser();
                RoutePoint cPoint = null;
                parser.setInput(fr);
                // nextTag moves to the root element; the loop then handles only start tags, with
                // names matched regardless of case.
                parser.nextTag();
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        if (name.equalsIgnoreCase("trackpoint")) {
                            cPoint = new RoutePoint(cPoint);
                            points.add(cPoint);
                            inTrkpt = true;
                            inCourse = false;
                        } else if (name.equalsIgnoreCase("coursepoint")) {
                            inTrkpt = false;
                            inCourse = true;
                        } else if (inTrkpt) {
                            // Any other element inside a track point is read by the point itself.
                            cPoint.readXmlElement(parser, name);
                        } else if (inCourse) {
                            if (name.equalsIgnoreCase("LatitudeDegrees")) {
                                parser.next();
                                trackLatitude = Double.parseDouble(parser.getText());
                            } else if (name.equalsIgnoreCase("LongitudeDegrees")) {
                                parser.next();
                                trackLongitude = Double.parseDouble(parser.getText());
                            } else if (name.equalsIgnoreCase("Time")) {
                                parser.next();
                                String time = parser.getText();
                                if (time.indexOf(".") > 0) // Remove fractional seconds
                                {
                                    // Cuts the fractional seconds and adds Z back, so a value
                                    // ending "12:30:05.250Z" becomes one ending "12:30:05Z".
                                    time = time.substring(0, time.indexOf(".")) + "Z";
                                }
                                java.util.Date stamp = dateFmt.parse(time);
                                trackTime = stamp.getTime();
                                // The first course-point time becomes the route date; track point
                                // times do not set it here.
                                if (date == null) {
                                    date = new Date(trackTime);
                                }
                            } else if (name.equalsIgnoreCase("notes")) {
                                // Attach the notes to the track point at the course point's position
                                cPoint = findPoint(trackLatitude, trackLongitude, trackTime);
                                // Only notes that find a matching track point count toward the
                                // success threshold.
                                if (cPoint != null) {
                                    cPoint.readXmlElement(parser, name);
                                    courseCount++;
                                }
                            }
                        }
                    }
                }
                // Thinning runs only when the whole file parsed; any exception skips it and leaves
                // the points read so far.
                simplifyPoints();

            } catch (Exception e) {
                Util.log("Error in RideCoordinateCollection: %0", e.getMessage());
                try {
                    // The service-log write is guarded separately, so a logging failure cannot
                    // escape doInBackground.
                    TrackerService.getInstance().log.write(Util.format("loadFromTCX Error from %0 (%1)", e.getClass().getSimpleName(), e.getMessage()));
                } catch (Exception me) {
                    // Skip
                }
            } finally {
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (Exception e2) {
                        // Skip
                    }
                }
                TrackerService.getInstance().announcer.routeLoaded();
            }

            // Return based on presence of course points
            return (keepRwg || courseCount > 2);

        }

        // Return true if we're happy with course points
        return true;

    }

    public Date getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns true when no segment, checked outward in both directions from lastClosest (or the
     * middle point), lies closer than range, and stops at the first close one. Unlike findNearest,
     * it includes lastClosest and has no limits, so a far result walks every point.
     */
    public boolean isFarFromTrack(Location cLoc, RoutePoint lastClosest, double range) {
        // Search outward from the last closest point, or from the middle of the route
        if (lastClosest == null) {
            lastClosest = points.get(points.size() / 2);
        }
        RoutePoint before = lastClosest, after = lastClosest.next;
        boolean close = false;
        while ((before != null || after != null) && !close) {
            // Check before
            if (before != null) {
                if ((before.segmentLength > 0) && (before.distanceFromPath(cLoc, true) < range)) {
                    close = true;
                }
                before = before.previous;
            }

            // Check after
            if (after != null && !close) {
                if ((after.segmentLength > 0) && (after.distanceFromPath(cLoc, true) < range)) {
                    close = true;
                }
                after = after.next;
            }
        }
        return !close;
    }

    /**
     * A non-empty routeText selects the JSON path; an empty one makes doInBackground read
     * routeName.tcx instead. Because jsonMode is false, no .rwg file is written.
     */
    public void loadFromFile(String routeName, String routeText) {
        name = routeName;
        baseName = routeName;
        jsonText = routeText;
        jsonMode = false;
        // An AsyncTask can execute only once, so a second load needs a new loader.
        execute();
    }

    /**
     * Sets jsonMode so the parsed route is also saved as an .rwg file.
     */
    public void loadFromJson(JSONObject obj) {
        jObj = obj;
        jsonMode = true;
        execute();
    }

    /**
     * Sets date from a file without parsing it fully. For .tcx it skips 750 characters and takes
     * the first <Time> value in the next 1024. Other files are treated as JSON: updated_at is
     * searched for in the first 1024 characters, then in a block near the end, with the file's
     * modification time as the fallback. Errors are logged and leave date unchanged.
     */
    public void loadDateFrom(File file) {
        if (file.getName().toLowerCase().endsWith(".tcx")) {

            // Load file in a buffer and search for first timestamp
            FileReader fr = null;
            try {
                fr = new FileReader(file);
                char[] buf = new char[1024];
                fr.skip(750);
                fr.read(buf, 0, 1024);
                String firstBuf = new String(buf);
                String timeTag = "<Time>";
                int i = firstBuf.indexOf(timeTag);
                int j = firstBuf.indexOf("</Time>", i);
                String time = firstBuf.substring(i + timeTag.length(), j);
                if (time.indexOf(".") > 0) // Remove fractional seconds
                {
                    time = time.substring(0, time.indexOf(".")) + "Z";
                }
                date = dateFmt.parse(time);
            } catch (Exception e) {
                Util.log(">> Error: %0", e.getMessage());
                try {
                    TrackerService.getInstance().log.write(Util.format("loadDateOnly Error from %0 (%1)", e.getClass().getSimpleName(), e.getMessage()));
                } catch (Exception me) {
                    // Skip
                }
            } finally {
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (Exception e2) {
                        // Skip
                    }
                }
            }
        } else {
            // Load JSON file
            FileReader fr = null;
            try {

                // Find first date
                fr = new FileReader(file);
                char[] buf = new char[1024];
                fr.read(buf, 0, 1024);
                String firstBuf = new String(buf);
                String timeTag = "\"updated_at\":";
                int start = firstBuf.indexOf(timeTag);
                if (start >= 0) {
                    int end = firstBuf.indexOf("\",", start);
                    // Adding the tag length plus 1 skips the opening quote, and the value ends at
                    // the next quote-comma pair; "updated_at":"abc", for example, yields abc.
                    date = isoFmt.parse(firstBuf.substring(start + timeTag.length() + 1, end));
                }

                // Use last date in file
                else {
                    // After the first 1024 characters have been read, skipping length-2048 places
                    // the read at the last 1024, assuming one byte per character; a 10000-byte
                    // file, for example, is read from 8976.
                    fr.skip(file.length() - 2048);
                    fr.read(buf, 0, 1024);
                    String lastBuf = new String(buf);
                    start = lastBuf.indexOf(timeTag);
                    if (start >= 0) {
                        int end = lastBuf.indexOf("\",", start);
                        date = isoFmt.parse(lastBuf.substring(start + timeTag.length() + 1, end));
                    } else {
                        // Neither block contained updated_at, so the file's modification time is
                        // used.
                        date = new Date(file.lastModified());
                    }
                }
            } catch (Exception e) {
                Util.log(">> Error: %0", e.getMessage());
                try {
                    TrackerService.getInstance().log.write(Util.format("loadDateOnly Error from %0 (%1)", e.getClass().getSimpleName(), e.getMessage()));
                } catch (Exception me) {
                    // Skip
                }
            } finally {
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (Exception e2) {
                        // Skip
                    }
                }
            }
        }
    }

    public int getPointCount() {
        return points.size();
    }

    /**
     * Walks the chain from the first point by next links, drops points that are too close to their
     * successor, relinks their neighbours, and rebuilds points with each index equal to its
     * position. A dropped point's notes move to the next point. A kept noted point that is neither
     * the first kept point nor the last gets a zero-length copy inserted before it.
     */
    public void simplifyPoints() {
        if (points.size() > 0) {

            // ** Simplify route **
            double cAngle;
            RoutePoint point = points.get(0), lastPoint = null;

            // Simplify routes for quicker processing
            ArrayList<RoutePoint> points2 = new ArrayList<RoutePoint>();

            // Keep path clear of excessively close points
            int count2 = 0;
            while (point != null) {

                // Direction change from the previous point
                if (lastPoint != null) {
                    // lastPoint is the previously walked point even when it was dropped, so the
                    // turn is measured against that point's bearing.
                    cAngle = Math.abs(RoutePoint.normalizeAngle(lastPoint.bearing - point.bearing));
                } else {
                    cAngle = 0;
                }

                // Always keep last point
                if (point.next == null) {
                    point.index = count2;
                    points2.add(point);
                }


                // Delete points very close to the next one, passing their notes on
                else if (point.segmentLength < 2 || (cAngle > 100 && point.segmentLength < 4)) {
                    // For example, a segmentLength of 1.5 is always dropped, 3 is dropped only
                    // after a turn above 100, and 5 never is.
                    Util.log("Skip #%0 | distance = %1 | toNext = %2 | directionChange = %3", point.index, point.distanceMeters, point.segmentLength, cAngle);
                    // Relinking both neighbours takes the point out of the chain; a dropped first
                    // point leaves its successor with no previous.
                    if (point.previous != null) {
                        point.previous.next = point.next;
                    }
                    if (point.next != null) {
                        // A dropped point's notes overwrite the next point's notes only when they
                        // are non-empty.
                        if (point.notes.length() > 0) {
                            point.next.notes = point.notes;
                        }
                        point.next.previous = point.previous;
                    }
                }

                // Clear notes unless another noted point follows within 4m
                else if (point.notes.length() > 0 && point.segmentLength < 4) {
                    double d2 = point.segmentLength;
                    RoutePoint next = point.next;
                    // Adds up segment lengths ahead while the total is under 4, stopping at a
                    // later noted point that is not the last, or at the end of the route.
                    while (next != null && d2 < 4 && (next.next == null || next.notes.length() <= 0)) {
                        d2 += next.segmentLength;
                        next = next.next;
                    }
                    // For example, segmentLength 3 followed directly by a noted point gives d2 =
                    // 3, so this note is cleared; if the next point has no note and a segment of
                    // 2, d2 reaches 5 and the note stays.
                    if (d2 < 4) {
                        point.notes = "";
                    }
                }

                // Insert extra point for notes
                else {
                    // The copy takes the noted point's position, time and distance, but has no
                    // notes, a segmentLength of 0 and the previous point's bearing, and is spliced
                    // in just ahead of the noted point.
                    if (point.notes.length() > 0 && count2 > 0 && point.next != null) {
                        RoutePoint extra = new RoutePoint(null);
                        extra.latitude = point.latitude;
                        extra.longitude = point.longitude;
                        extra.location.setLatitude(extra.latitude);
                        extra.location.setLongitude(extra.longitude);
                        extra.altitude = point.altitude;
                        extra.distanceMeters = point.distanceMeters;
                        extra.segmentLength = 0;
                        if (point.previous != null) {
                            extra.bearing = point.previous.bearing;
                        }
                        extra.time = point.time;
                        extra.index = count2;
                        extra.reversed = point.reversed;
                        extra.notes = "";
                        extra.label = "";

                        extra.previous = null;
                        extra.next = null;
                        extra.reversed = false;
                        extra.previous = point.previous;
                        extra.next = point;
                        if (extra.previous != null) {
                            extra.previous.next = extra;
                        }
                        point.previous = extra;
                        points2.add(extra);
                        count2++;
                    }
                    // count2 counts listed points, so each index equals the point's position in
                    // points2; an inserted copy takes the index just before this one.
                    point.index = count2++;
                    points2.add(point);
                }

                // Iterate
                lastPoint = point;
                point = point.next;
            }

            // Replace points with simplified array.
            points = points2;
        }
    }

    /**
     * Runs on the UI thread. A false result discards the points; the listener gets the result
     * through onRouteLoaded.
     */
    @Override
    protected void onPostExecute(Boolean result) {

        // Clear if not loaded
        if (!result) {
            // On failure the points and baseName are dropped, just as clearPoints does.
            points.clear();
            baseName = "";
        } else {
            if (AboutActivity.aboutEnabled);
        }

        // Announce completion
        if (listener != null) {
            listener.onRouteLoaded(result);
        }
    }

}
