package com.belsatec.biketracker;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

import app.base.core.util.Util;

import org.json.JSONObject;

/**
 * Turns location updates into spoken route instructions through a state machine driven by
 * onLocationUpdate. Route load results are passed on to the registered listener.
 */
public class RouteManager implements StateListener {

    /**
     * Static, so shared by every RouteManager; loadPreferences overwrites them.
     */
    public static int m_turnDistance = 20;
    public static int m_tightTurnDistance = 5;
    public static double m_turnFactor = 1.1;

    private RouteState m_state = RouteState.JUST_STARTED;
    private RouteState m_previousState = RouteState.JUST_STARTED;

    private StateListener m_listener = null; // used to pass route load results on
    private RunningAverage m_speedMeter  = new RunningAverage(); // used to calculate average speed

    private TrackLoader routes = null;
    private RoutePoint spokenPoint = null, upcomingPoint = null;
    private RoutePoint nextSpoken = null;
    private RoutePoint lastSpokenSegment = null;
    private Location lastLocation = null; // last location update received
    private int lastSpokenDistance = 9999, lastTargetDistance = 9999;
    private int targetDistance = 9999;  // instruction will be said when we are this close
    private float distanceSinceSpoken = 0;

    private RoutePoint targetPoint = null; // this is the point used to say continue just before turn
    private RoutePoint m_wrongWaySegment = null;
    private RoutePoint closestSegment = null;

    private boolean targetObtained = false;         // used when closing in on the target point
    private int repeatDistance = 0;
    private boolean m_drifted = false;
    private boolean arrived = false;
    private int m_backtrackCount = 0;

    // user configurable settings, loaded from the preferences
    public boolean hasFix = false; // set once a location update has been received
    public int repeatMax = 250; // cutoff for the distance between instructions
    public int repeatMin = 50;  // under this, don't repeat
    public int backInRange = 50;  // if we are within this distance of the segment, tell rider they are still following route
    public int comingUpDistance = 150; // say this when we are this close to the next point
    public int longReminder = 1000; // how often to say long near miss instructions
    public int driftDistance = 75;  // after this far off the beaten path, we say we are off course
    public int missRange = 50; // maximum distance from nextSpoken before going to next instruction
    public double offCourseDistance = 100; // this far off the route, and we say we have drifted
    public double approachFactor = 1.8 ; // show the approaching notification when this close to the spoken point
    /**
     * Distance in meters from which distances are spoken in kilometers or miles instead of meters,
     * yards or feet.
     */
    public int shortToLong = 1000;

    public String tweakAhead = "", tweakBehind = "", tweakLeft = "", tweakRight = "";
    public String tweakDrifted = "", tweakGetBack = "", tweakStillFollowing = "", tweakWrongWay = "";
    public String tweakPostWrongWay = "", tweakMissed = "", tweakMissedChunk = "";
    public String tweakMissedTurn = "";
    public boolean verbose = false;

    public RouteManager()
    {
        Util.log(">>>>>>>>>>>>>>>>>>>>>> Create Route Manager");
        routes = new TrackLoader(this);
    }

    /**
     * Puts route following back to JUST_STARTED and rereads settings. m_backtrackCount,
     * upcomingPoint and lastSpokenSegment are not reset here.
     */
    public void loadPreferences()
    {
        // reset all points so we don't announce something that has just been reloaded
        lastSpokenDistance = 999999;
        lastTargetDistance = 999999;
        targetDistance = 999999;
        targetPoint = null;
        hasFix = false;
        spokenPoint = null;
        nextSpoken = null;
        closestSegment = null;
        m_drifted = false;
        arrived = false;
        m_state = RouteState.JUST_STARTED;

        // Read through the service, which also stops tracking at its destroy when no screen runs.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TrackerService.getInstance().getApplicationContext());
        tweakAhead = sharedPref.getString("textTweakAhead", "");
        tweakBehind = sharedPref.getString("textTweakBehind", "");
        tweakLeft = sharedPref.getString("textTweakLeft", "");
        tweakRight = sharedPref.getString("textTweakRight", "");
        tweakDrifted = sharedPref.getString("textTweakDrifted", "");
        tweakStillFollowing = sharedPref.getString("textTweakStillFollowing", "");
        tweakWrongWay = sharedPref.getString("textTweakWrongWay", "");
        tweakPostWrongWay = sharedPref.getString("textTweakPostWrongWay", "");
        tweakMissed = sharedPref.getString("textTweakMissed", "");
        tweakMissedChunk = sharedPref.getString("textTweakMissedChunk", "");
        tweakMissedTurn = sharedPref.getString("textTweakMissedTurn", "");

        tweakGetBack = sharedPref.getString("textTweakGetBack", "");
        verbose = sharedPref.getBoolean("checkTweakVerbose", false);

        // On a bad number comingUpDistance returns to 150; the other numeric settings keep their
        // current value.
        try {
            comingUpDistance = Integer.parseInt(sharedPref.getString("textTweakComingUp", "150"));
        } catch (NumberFormatException ignored) {comingUpDistance = 150;}
        try {
            repeatMax = Integer.parseInt(sharedPref.getString("textTweakRepeatMax", "250"));
        } catch (NumberFormatException ignored) {}
        try {
            repeatMin = Integer.parseInt(sharedPref.getString("textTweakRepeatMin", "50"));
        } catch (NumberFormatException ignored) {}
        try {
            longReminder = Integer.parseInt(sharedPref.getString("textTweakLongReminder", "1000"));
        } catch (NumberFormatException ignored) {}
        try {
            driftDistance = Integer.parseInt(sharedPref.getString("textTweakDriftDistance", "75"));
        } catch (NumberFormatException ignored) {}
        try {
            backInRange = Integer.parseInt(sharedPref.getString("textTweakBackInRange", "50"));
        } catch (NumberFormatException ignored) {}
        try {
            shortToLong = Integer.parseInt(sharedPref.getString("textTweakShortToLong", "1000"));
        } catch (NumberFormatException ignored) {}

        try {
            m_turnDistance = Integer.parseInt(sharedPref.getString("textTweakTurnDistance", "20"));
        } catch (NumberFormatException ignored) {}
        try {
            m_tightTurnDistance = Integer.parseInt(sharedPref.getString("textTweakTightTurnDistance", "5"));
        } catch (NumberFormatException ignored) {}
        try {
            m_turnFactor = Double.parseDouble(sharedPref.getString("textTweakTurnFactor", "1.1"));
        } catch (NumberFormatException ignored) {}

        // Multiplied before dividing so integer math keeps the fraction: 75 * 2 / 3 = 50, whereas
        // 2 / 3 alone would be 0.
        missRange = driftDistance * 2/3;
    }

    // ***************************************************************

    @Override
    public void onRouteLoaded(boolean loaded) {

        // Every load result reloads preferences, so route following restarts from JUST_STARTED.
        loadPreferences();
        if (m_listener != null)
            m_listener.onRouteLoaded(loaded);
    }

    public void stop()
    {
        routes.clearPoints();
        // Clearing the points first makes hasRoute false, and onLocationUpdate returns early until
        // a new route is loaded.
        loadPreferences();

        TrackerService.getInstance().updateNotification(0);
    }

    public void setListener(StateListener listener)
    {
        m_listener = listener;
    }

    // *********************************************************
    // PUBLIC PROPERTIES

    public String getDistanceUnit()
    {
        if (TrackerService.getInstance().trackSummary.isMetric())
            return "meters";
        if (TrackerService.getInstance().trackSummary.isImperial())
            return "yards";
        return "feet";
    }

    public String getLastPointName()
    {
        return hasRoute() == false ? "None" : routes.getName();
    }

    public String formatDistance(double distance)
    {
        // Below shortToLong, whole display units are used; otherwise one decimal. Non-metric 1500
        // m is 1.5 / 1.60934, spoken as "0.9 miles".
        if (distance < shortToLong)
            return Util.format("%0 %1", toDisplayDistance((int)distance), getDistanceUnit());

        // long distance instruction
        return Util.formatDecimals("%0 %1", 1, toDisplayUnits(distance / 1000), TrackerService.getInstance().trackSummary.isMetric() ? "kilometers" : "miles");
    }

    public int toDisplayDistance(int meters)
    {
        if (TrackerService.getInstance().trackSummary.isMetric()) return meters;
        // Truncated to an int: 100 m is 109 yards or 328 feet.
        return (int)(TrackerService.getInstance().trackSummary.isImperial() ? meters / 0.9144 : meters * 3.28084);
    }

    public double toDisplayUnits(double kilometers){
        return TrackerService.getInstance().trackSummary.isMetric() ? kilometers : kilometers / 1.60934;
    }

    public LatLngBounds getBounds()
    {
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        // LatLngBounds.Builder.build needs at least one included point, so this is meant for when
        // hasRoute is true.
        RoutePoint p = routes.getPoint(0);
        while (p != null){
            boundsBuilder.include(new LatLng(p.latitude, p.longitude));
            p = p.next;
        }
        return boundsBuilder.build();
    }

    public boolean hasRoute()
    {
        return routes.getPointCount() > 0;
    }

    public double getRouteLengthKm()
    {
        // The last point's distanceMeters is taken as the route's total length.
        return routes.getPointCount() > 0 ? routes.getPoint(routes.getPointCount() - 1).distanceMeters / 1000 : 0;
    }

    public void drawRoute(PolylineOptions p)
    {
        RoutePoint pp = routes.getPoint(0);
        while (pp != null) {
            p.add(new LatLng(pp.latitude, pp.longitude));
            pp = pp.next;
        }
    }

    public double getRemainingDistance()
    {
        // if this is null, then we haven't started a route, or we're not on one
        if (nextSpoken != null) {
            double routeLength = getRouteLengthKm();
            nextSpoken.distanceTo(lastLocation);
            // Progress is the cumulative distance at nextSpoken less the straight-line gap to it.
            // With a 10 km route, nextSpoken at 4000 m and the rider 300 m short, 10 - 3.7 = 6.3
            // km remain, given in miles when not metric.
            return toDisplayUnits(routeLength - (nextSpoken.distanceMeters - nextSpoken.distanceTo(lastLocation)) / 1000);
        }
        return 0;
    }

    // ***********************************************************************
    // NON-STATE HANDLING CODE


    private void log(String format, Object... args)
    {
        TrackerService ts = TrackerService.getInstance();
        ts.log.writeLine(Util.format(format, args));
    }

    private void speak(String message, int maxSeconds, Object... args)
    {
        TrackerService ts = TrackerService.getInstance();
        ts.announce(Util.format(message, args), maxSeconds);
    }

    private void speakBacktracking()
    {
        // The long message is spoken only on the first backtrack; later ones get the short
        // reminder.
        if (m_backtrackCount == 1)
            speak("It seems you are backtracking. No further instructions until you stop doing that.", 1);
        else
            speak("Still Backtracking", 1);
    }

    private void setNextPoint(RoutePoint nextPoint, Location location)
    {
        // skip points without length or notes
        nextSpoken = skipZeroLength(nextPoint);
        if (nextSpoken != null) {
            // reset value for lastClosest if we are setting to a new point
            if (spokenPoint == null || nextSpoken.index != spokenPoint.index) {
                // Tracking values are reset only when the point actually changes; staying on the
                // same index keeps its recorded minimum.
                nextSpoken.minDistance = -1;
                nextSpoken.prevMinDistance = -1;
                nextSpoken.currentDistance = -1;
                nextSpoken.updateMinDistance(location);
            }
            log("New Point: [%0] %1,  %2 | loc = %3, %4", nextSpoken.index, nextSpoken.latitude, nextSpoken.longitude, location.getLatitude(), location.getLongitude());
        }
    }

    // *************************************************************************
    // TEXT TO SPEECH

    private String buildInstruction(int distance, String upcoming, String toSpeak, boolean speak)
    {
        // Filled only on the short-distance path. It names the upcoming event only when there is
        // no post-turn text, and otherwise holds the post-turn text. For long distances it stays
        // empty, so without verbose nothing follows the distance.
        String upcomingDirection = "";
        updateRepeatDistance(distance);

        // Above 100 m, rounded to the nearest 10: 347 becomes 350.
        if (distance > 100)
            distance = (int)(distance / 10.0 + 0.5) * 10;

        // decide if long or short distance, and whether we should speak the upcoming event
        if (distance < shortToLong) {

            // At or below repeatMin, only the post-turn text is returned, without "continue for".
            if (distance <= repeatMin && speak) {
                if (speak) {
                    log("Post Turn Instruction Only: %0", toSpeak);
                    return toSpeak;
                }
                return "";
            }
            // mention the upcoming event when within repeatMax (or verbose), above repeatMin, and there is nothing else to say
            if (((distance <= repeatMax || verbose) && distance > repeatMin) && upcoming.length() > 0 && toSpeak.length() == 0)
                upcomingDirection = ", then " + upcoming ;
            else if (toSpeak.length() > 0){
                // add the text to speak immediately after this
                upcomingDirection = ", " + toSpeak;
            }

            log("Continue for %0m", distance);
            return Util.format("continue for %0 %1%2", toDisplayDistance(distance), getDistanceUnit(), upcomingDirection);
        }

        log("Continue for %0m", distance);
        // long distance, only mention the upcoming event when verbose
        String then = verbose ? Util.format(", then %0", upcoming) : upcomingDirection;

        // Floating-point division keeps the fraction: 2350 becomes 2.35 km, spoken to one decimal.
        return Util.formatDecimals("continue for %0 %1%2", 1, toDisplayUnits(distance / 1000.0), TrackerService.getInstance().trackSummary.isMetric() ? "kilometers" : "miles", then);
    }

    /**
     * Sets the next reminder point for handleTowardSpoken from the distance to the turn. Distances
     * at or under repeatMax leave repeatDistance as it was. With the defaults (repeatMax 250,
     * longReminder 1000, comingUpDistance 150), 600 gives 150 and 3400 gives 3000. 3100 gives
     * 2000, because 3000 would come only 100 m after this instruction. 1100 gives 150.
     */
    private void updateRepeatDistance(int distance)
    {
        if (distance > repeatMax) {
            repeatDistance = comingUpDistance;
            if (distance > longReminder) {
                // Integer division floors to a whole multiple of longReminder, e.g. 3400 / 1000 *
                // 1000 = 3000.
                repeatDistance = distance / longReminder * longReminder;
                if (distance - repeatDistance < repeatMax)
                    if ((repeatDistance -= longReminder) < comingUpDistance)
                        repeatDistance = comingUpDistance;
            }
        }
    }

    // find the current bearing from the bearing to a possible segment to stop
    // use the bearing to figure out clock position (ie. 12 o'clock) to voice the information through the rider's headset
    private void announceBearing(Location location, String notes, boolean alwaysFacingNorth, int distance, float segmentBearing)
    {
        String clock = "";
        String nearest;

        // clock notation needs a heading, either from a fix or from the compass
        if ((hasFix || TrackerService.getInstance().isCompassRunning()) && !alwaysFacingNorth){
            // used by clockface notation (at x o'clock) to specify the bearing
            float bearing = segmentBearing - location.getBearing();
            // Folds the difference into -180..180 so left and right can be told apart by sign,
            // e.g. 350 becomes -10.
            if (bearing > 180)     // > 12:00
                bearing -= 360;
            else if (bearing < -180)
                bearing += 360;

            // Zero and left-hand bearings count back from 12: -100 gives 12 - 3 = 9, and 0 gives
            // 12.
            if (bearing > 0) {
                // Each clock hour spans 30 degrees, and adding 15 rounds to the nearest hour. 100
                // degrees gives 115 / 30 = 3, "at 3 o'clock", and 170 gives 6. Values just above 0
                // up to 15 give 0 and are spoken as 12.
                int b = (int)((bearing + 15) / 30);
                if (b == 0)
                    clock = "at 12 o'clock";
                else
                    clock = Util.format("at %0 o'clock", b);
            }
            else
                clock = Util.format("at %0 o'clock", 12 - (int)((-bearing + 15) / 30));

            // Only the four quarter positions can be replaced by the user's wording, and only when
            // that wording is non-empty.
            if (clock.startsWith("at 12") && tweakAhead.length() > 0)
                clock = tweakAhead;
            else if (clock.startsWith("at 6") && tweakBehind.length() > 0)
                clock = tweakBehind;
            else if (clock.startsWith("at 3") && tweakRight.length() > 0)
                clock = tweakRight;
            else if (clock.startsWith("at 9") && tweakLeft.length() > 0)
                clock = tweakLeft;
            // A note ending in "~" is used as a prefix with the tilde removed and no " is" added.
            // "Ride~" becomes "Ride 200 meters at 3 o'clock", while "Nearest Point " becomes
            // "Nearest Point  is 200 meters at 3 o'clock".
            nearest = notes.endsWith("~") ? notes.substring(0,notes.length()-1) : notes + " is";
            nearest += " %0 %1";
            speak(nearest, 1, formatDistance(distance), clock);
        }
        else {
            // cardinal direction notation
            String[] dirPos = {"North", "North-Northeast", "Northeast", "East-Northeast", "East", "East-Southeast", "Southeast", "South-Southeast", "South"};
            String[] dirNeg = {"North", "North-Northwest", "Northwest", "West-Northwest", "West", "West-Southwest", "Southwest", "South-Southwest", "South"};
            String name = "";

            // 22.5 degrees per point, with 11.25 added to round, keeps the index within 0..8 for
            // bearings in -180..180. For example, 100 gives 111.25 / 22.5 = 4, "East", and 180
            // gives 8, "South". A bearing of exactly 0 takes the negative table, which also starts
            // with "North".
            if (segmentBearing > 0)
                name = dirPos[(int)((segmentBearing + 11.25) / 22.5)];
            else
                name = dirNeg[(int)((-segmentBearing + 11.25 ) / 22.5)];
            nearest = notes.endsWith("~") ? notes.substring(0,notes.length()-1) : notes + " is";
            nearest += " %0 to the %1";
            speak(nearest, 1, formatDistance(distance), name);
        }

    }

    // handles internal values for back on course
    private boolean announceBackOnCourse(Location location, RoutePoint segment, String upcoming,
                                         boolean speakLong, boolean useSegment, boolean suppressTurnAround)
    {
        boolean turnAround = false;
        String direction = "";

        RoutePoint nearest = segment;
        if (!useSegment)
            nearest = spokenPoint;

        // skip any points that are within a few meters, but stay on the route's last segment
        for (double remaining = nearest.segmentLength - nearest.projectedDistance(location); remaining < 5 && nearest.next != null && nearest.next.next != null; remaining = nearest.segmentLength) {
            nearest = nearest.next;
        }

        double targetBearing = RoutePoint.normalizeAngle(nearest.bearing - location.getBearing());

        log("Back on Course Spoken = [%0], segment = [%1]", spokenPoint.index, segment.index);
        if (targetBearing > 0) { //right
            if (targetBearing > 165) {
                direction = "make a u-turn";
                turnAround = true;
            } else if (targetBearing > 120) // sharp right
                direction = "make a sharp right";
            else if (targetBearing > 60) // normal right
                direction = "turn right";
            else if (targetBearing > 35) // slight right
                direction = "veer right";
            else if (targetBearing > 15) // veering right
                direction = "veer slightly right";
            else // less than 15 degrees off course, go straight on
                direction = "maintain current heading";
        } else { // left
            if (targetBearing < -165) {
                direction = "make a u-turn";
                turnAround = true;
            } else if (targetBearing < -120) // sharp left
                direction = "make a sharp left";
            else if (targetBearing < -60) // normal left
                direction = "turn left";
            else if (targetBearing < -35) // slight left
                direction = "veer left";
            else if (targetBearing < -15) // veering left
                direction = "veer slightly left";
            else // less than 15 degrees off course, go straight on
                direction = "maintain current heading";
        }

        direction = upcoming + direction;

        if (speakLong && segment.next != null) {
            String notes = spokenPoint.notes;
            int extra = (int)segment.projectedDistance(location) * -1;
            direction += ", then " + buildInstruction((int)segment.distanceDifference(spokenPoint) + extra, notes, "", false );
        }

        // only speak if we aren't suppressing the turn around
        if (!suppressTurnAround || !turnAround)
            speak(direction, 1);

        log("Brought rider back on course: nextPoint = [%0] | nextSpoken = [%1]", nextSpoken.index, spokenPoint.index);
        // turnAround is returned even when the u-turn was suppressed and not spoken, so callers
        // keep counting backtracking.
        return turnAround;
    }


    /**
     * Rejoins at the point after the given segment start, then restarts tracking of spokenPoint
     * and the upcoming marker from this fix.
     */
    public void findBestSegment(Location location, RoutePoint point)
    {
        // rejoin at the segment that is closest
        setNextPoint(point.next, location);

        // reset cost to nextSpoken point as this is a known, good position
        if (nextSpoken.notes.length() > 0)
            spokenPoint = nextSpoken;
        else
            spokenPoint = nextSpoken.findNextNamedPoint();

        spokenPoint.minDistance = -1;
        spokenPoint.prevMinDistance = -1;
        spokenPoint.currentDistance = -1;
        spokenPoint.updateMinDistance(location);

        upcomingPoint = nextSpoken.findNextMarker();

        log("Find Best: Closest Segment = [%0] [%1] | Distance = %2 | NextSpoken = [%3]", nextSpoken.findPreviousSegmentStart().index,
                spokenPoint.index,
                nextSpoken.findPreviousSegmentStart().distanceFromPath(location, true),
                spokenPoint.index);
    }

    // closeTogetherSegment, if set, is the curve segment point we are closer on the other side of.
    // We won't use the curve unless we are on it
    public void rejoinRoute(Location location, RoutePoint closeTogetherSegment, boolean scanForward,
                            double minDistance, double extraCostForForwardJump)
    {
        try {
            RoutePoint segment = routes.findNearest(location, closeTogetherSegment, scanForward,
                    minDistance, extraCostForForwardJump, false);

            // A minDistance of 0 widens the search when the first pass finds nothing.
            if (segment == null) {
                // ok, look again, but use the straight line distance to account for passed segments
                segment = routes.findNearest(location, closeTogetherSegment, scanForward,
                        0, extraCostForForwardJump, false);
            }

            findBestSegment(location, segment);
        }
        catch (Exception e){
            // Failures are only logged; whatever nextSpoken and spokenPoint already held stays in
            // place.
            Util.log(e.getMessage());
            try
            {
                TrackerService.getInstance().log.writeLine(Util.format("findPlaceToRejoinRoute Error from %0 (%1)", e.getClass().getSimpleName(), e.getMessage()));
            }
            catch (Exception ignored){}
        }

    }

    // get the name of the point we are closest to, and voice it through the rider's headset
    public void announceNearest(RoutePoint segment, Location location, String note, boolean speakLong)
    {
        // announce the location and bearing that we are at
        int distance = segment.distanceFromPath(location, false);

        // if we found something actually along the route
        if (distance > 0) {
            while (segment.segmentLength == 0){
                // set nearest to actual point with length so bearing works correctly
                segment = segment.next;
            }

            // Direction from the rider to the closest spot on the segment, used as the compass
            // bearing.
            int direction = (int)location.bearingTo(segment.getInterpolatedLocation(location));
            announceBearing(location, note, speakLong, distance, direction);
        }

    }

    private boolean reallyMissed(Location location, RoutePoint nearest)
    {
        log("******** ReallyMissed: closest [%0] | nextSpoken [%1] | gettingCloser = %2", nearest.index, spokenPoint.index, spokenPoint.isWithinRange(location));

        // A real miss unless the nearest segment lies beyond spokenPoint and the rider is still
        // within range of spokenPoint.
        return !nearest.isDeeperThan(spokenPoint) || !spokenPoint.isWithinRange(location);
    }


    // checks whether the rider has moved past the next point or the spoken instruction
    // returns NONE if we are potentially still in range of the nextPoint, meaning we haven't missed it yet
    private MissResult checkMissed(Location location)
    {
        // failsafe to stop null exceptions
        if (nextSpoken == null || nextSpoken.next == null)
            return MissResult.NONE;

        MissResult ret = MissResult.NONE;

        // is the next point "really" passed by? Or is this just a curve in the road?
        if (nextSpoken.isPassedBy(location)){
            // Used only for the log; setNextPoint applies the same skip.
            RoutePoint next = skipZeroLength(nextSpoken.next);
            if (next != null)
                log("........... Decided to move on to [%0] from [%1] | Min = %2 | Last = %3", next.index, nextSpoken.index, spokenPoint.minDistance, spokenPoint.prevMinDistance);
            setNextPoint(nextSpoken.next, location);
            lastSpokenSegment = nextSpoken;
        }

        // ok, check if there is a closer one
        if (nextSpoken != null) {

            // sets lastClosest and currentDistance
            RoutePoint nearest = routes.findNearest(location, nextSpoken, false, 1000, nextSpoken.getWeightedCost(m_speedMeter), false);

            // has rider passed this point (ie. has a closer segment walking from nextSpoken)? Or has rider walked backwards by a connecting segment?
            if (nearest.isDeeperThan(spokenPoint) && Math.abs(location.distanceTo(spokenPoint.location)) > missRange) {
                log("****** CheckForMiss: closest = [%0] | nextSpoken = [%1] | isFurtherOn = %2 | distance to NextSpoken = %3 | reallyMissed = %4",
                        nearest.index, spokenPoint.index, nearest.isDeeperThan(spokenPoint), (double)Math.abs(location.distanceTo(spokenPoint.location)), reallyMissed(location, nearest));
                // is this a curve in the road, or have we really missed the spoken instruction?
                if (reallyMissed(location, nearest))
                    ret = MissResult.INSTRUCTION;
            } else if (nearest.index > nextSpoken.index + 2 - 1){
                // if closer point is not coming from nextPoint, then rider may have jumped to another segment of the route
                RoutePoint start = nextSpoken.findPreviousSegmentStart();
                double d1 = start.distanceFromPath(location, false);
                double d2 = nearest.distanceFromPath(location, false);
                // A jump counts only when the new segment is within its weighted cost and the old
                // segment start is more than driftDistance away.
                if (d2 < nearest.getWeightedCost(m_speedMeter) && d1 > driftDistance)
                    ret = MissResult.NORMAL;
            }
        }

        if (ret != MissResult.NONE)
            log("............ Missed Point");
        return ret;
    }

    private RoutePoint skipZeroLength(RoutePoint candidate)
    {
        // Returns null when every remaining point has zero length and no notes.
        while (candidate != null && candidate.segmentLength == 0 && candidate.notes.length() == 0)
            candidate = candidate.next;
        return candidate;
    }

    private void recover(Location location, boolean isOff, String instruction)
    {
        if (isOff)
        {
            // Cleared here; handleTowardSpoken sets it again only once the spoken point is more
            // than 200 away.
            RideSimulator.metric = false;

            // we just drifted off course, reset count
            repeatDistance = 0;

            // "~" recovers silently. An empty string plays the drifted message, or the
            // backtracking message while backtracking. Anything else is spoken as given.
            if (!instruction.equals("~")) {
                if (instruction.length() == 0) {
                   // the second time we go here, play a special message to tell people to generate a new route
                   if (m_backtrackCount == 0)
                       speak(tweakDrifted, 1);
                   else
                       speakBacktracking();
                }
                else
                    speak(instruction, 1);
            }

            distanceSinceSpoken = 0;
            m_state = RouteState.OFF_COURSE;
        }

        // find a route point that is near this point on the route
        RoutePoint segment = routes.findNearest(location, null, false, 0, 0, false);

        // try to stick with segment of the point we were just on
        rejoinRoute(location, lastSpokenSegment, false, 2000,  backInRange / 2.0);

        // if segment is far away from where analysis says we should be, use the other segment
        double dr = Math.abs(location.distanceTo(segment.location));
        // segment was taken before rejoinRoute moved nextSpoken. These distances therefore compare
        // the overall nearest point with the point chosen by the rejoin.
        double drSpoken = Math.abs(location.distanceTo(nextSpoken.location));

        // if the closest point is really far away from where we say we should be, start the search anew
        if (drSpoken > 1000)
        {
            findBestSegment(location, segment);
        }
        else if (drSpoken > 500 && drSpoken > dr) // is the closest segment better than my old rejoin segment
        { findBestSegment(location, segment); }
        else if (segment.findPreviousSegmentStart().projectedDistance(location) > 0) // new segment just looks like it goes backwards without reference
            findBestSegment(location, segment);

        // if the current segment is absolutely tiny, then move to the next point as it may have a road associated
        // (the route's last point has none after it)
        if (nextSpoken.segmentLength < 5 && nextSpoken.next != null)
            setNextPoint(nextSpoken.next, location);

        // find the next point (starting from nextSpoken) that has text
        if (nextSpoken.notes.length() > 0)
            spokenPoint = nextSpoken;
        else
            spokenPoint = nextSpoken.findNextNamedPoint();

        spokenPoint.minDistance = -1;
        spokenPoint.prevMinDistance = -1;
        spokenPoint.currentDistance = -1;
        spokenPoint.updateMinDistance(location);

        // this becomes the magnetic target for wrong way checks while on the segment
        segment = nextSpoken.findPreviousSegmentStart();

        // if the point has a label, use instead of segment, unless it is the route's last point
        if (nextSpoken.notes.length() > 0 && nextSpoken.next != null)
            segment = nextSpoken;

        log("Segment of Recovery = %0", segment.index);

        // back on the course?
        double dr2 = segment.distanceFromPath(location, false);
        // Interval between "Nearest Point" announcements while not yet back: every 100 of travel,
        // or every 250 when more than 350 from the segment.
        double threshold = 100;
        if (dr2 > 350)
            threshold = 250;

        // Notification 1 is shown while within approachFactor times spokenPoint's weighted cost of
        // the segment, and 0 otherwise.
        if (dr2 < spokenPoint.getWeightedCost(m_speedMeter) * approachFactor)
            TrackerService.getInstance().updateNotification(1);
        else
            TrackerService.getInstance().updateNotification(0);

        if (dr2 < spokenPoint.getWeightedCost(m_speedMeter))
        {
            boolean turnAround;
            // The longer instruction with the distance to spokenPoint is added only when the rider
            // is farther from it than its weighted cost. From OFF_COURSE (isOff false), the
            // post-wrong-way wording prefixes the turn instead.
            if (isOff)
                turnAround = announceBackOnCourse(location, segment, "", Math.abs(location.distanceTo(spokenPoint.location)) > spokenPoint.getWeightedCost(m_speedMeter), true, m_backtrackCount > 0);
            else
                turnAround = announceBackOnCourse(location, segment, tweakPostWrongWay + ", ", false, true, m_backtrackCount > 0);

            // Each back-on-course u-turn adds to m_backtrackCount, which picks the drifted or
            // backtracking message elsewhere.
            boolean stoppedBacktracking;
            if (turnAround) {
                m_backtrackCount++;
                stoppedBacktracking = false;
            }
            else {
                // A non-u-turn after backtracking clears the count and triggers one silent recover
                // below. That nested call sees a count of 0, so it cannot recurse again.
                stoppedBacktracking = m_backtrackCount > 0;
                m_backtrackCount = 0;
            }

            // create a virtual waypoint so we can base direction on true location of rider, not a point ahead
            closestSegment = segment.insertBetween(location);
            // targetPoint and the two distances below are measured from the virtual point just
            // inserted at the rider's location. The next state compares against them to tell when
            // the rider starts moving away.
            targetPoint = closestSegment.findNextNearbyPoint();
            log("TargetCoord = %0", targetPoint.index);
            lastSpokenDistance = (int)Math.abs(location.distanceTo(closestSegment.location));
            lastTargetDistance = (int)Math.abs(location.distanceTo(targetPoint.location));
            targetObtained = false;

            // recover again once the rider has stopped backtracking
            if (stoppedBacktracking)
                recover(location, true, "~");
            else {
                if (isOff)
                    // now we need to wait until we have traveled far enough away from this point
                    m_state = RouteState.TOWARD_SPOKEN;
                else
                    // rejoin
                    m_state = RouteState.RETURNING_TO_ROUTE;
            }
        }
        else if (distanceSinceSpoken > threshold || isOff){

            // isOff forces this check on the first pass; after that it waits for threshold of
            // travel.
            double dr1 = segment.distanceFromPath(location, false);
            // Speaks only when well clear: more than 1.5 times nextSpoken's weighted cost from the
            // segment.
            if (dr1 > nextSpoken.getWeightedCost(m_speedMeter) * 1.5) {
                announceNearest(segment, location, "Nearest Point ", false);
            }
            distanceSinceSpoken = 0;
        }

    }


    // **********************************************
    // ******** STATE METHODS

    // handles turn after wrong way check
    private void handleMakingTurn(Location location)
    {
        repeatDistance = 0;
        // Runs in the WRONG_WAY state. m_wrongWaySegment is the named point before targetPoint,
        // set when the wrong way was announced.
        int dr = (int)Math.abs(location.distanceTo(m_wrongWaySegment.location));
        log("Wrong Way: nextPoint = %0 | nextSpoken = %1 | distance = %2", nextSpoken.index, spokenPoint.index, formatDistance(dr));

        if (dr < m_wrongWaySegment.getWeightedCost(m_speedMeter) * approachFactor)
            TrackerService.getInstance().updateNotification(1);
        else
            TrackerService.getInstance().updateNotification(0);

        // if we have gone about as far as we thought we needed to go, start looking for parallel segment path
        if (dr < m_wrongWaySegment.getWeightedCost(m_speedMeter)) {
            announceBackOnCourse(location, nextSpoken, tweakPostWrongWay + ", ", false, false, false);
            targetObtained = false;
            log("Making Turn: nextPoint = %0 | nextSpoken = %1", nextSpoken.index, spokenPoint.index);
            m_state = RouteState.MAKING_TURN;
            return;
        }
        // else check to see if we are on an alternate route
        RoutePoint p = routes.findNearest(location, m_wrongWaySegment, false, 2000, 0, true);

        // maybe we are on alternate route, but is it associated with the route?
        if (p != null && Math.abs(location.distanceTo(p.location)) < nextSpoken.getWeightedCost(m_speedMeter)) {
            m_backtrackCount = 0;
            setNextPoint(p.next, location);

            // next segment may have zero length. Skip this point along with end point
            if (nextSpoken.segmentLength == 0){
                setNextPoint(nextSpoken.next, location);
            }
            if (nextSpoken.notes.length() > 0)
                spokenPoint = nextSpoken;
            else
                spokenPoint = nextSpoken.findNextNamedPoint();
            spokenPoint.minDistance = -1;
            spokenPoint.prevMinDistance = -1;
            spokenPoint.currentDistance = -1;
            spokenPoint.updateMinDistance(location);

            // special command that just tells rider the turn to get back on course and is talked about preset distance
            RoutePoint start = nextSpoken.findPreviousSegmentStart();
            announceBackOnCourse(location, start, tweakPostWrongWay + ", ", false, true, false);

            // create a virtual waypoint so we can base direction on true location of rider, not a point ahead
            closestSegment = start.insertBetween(location);
            targetPoint = closestSegment.findNextNearbyPoint();
            lastSpokenDistance = (int)Math.abs(location.distanceTo(closestSegment.location));
            lastTargetDistance = (int)Math.abs(location.distanceTo(targetPoint.location));
            targetObtained = false;

            log("Returning to Route: nextPoint = %0 | nextSpoken = %1", nextSpoken.index, spokenPoint.index);
            m_state = RouteState.RETURNING_TO_ROUTE;
            return;
        }
        else if (distanceSinceSpoken > 150)
            recover(location, true, "");
    }


    // handle returning to the route: once the rider moves away from the rejoin point, say how far to continue
    private void handleReturning(Location current)
    {
        TrackerService.getInstance().updateNotification(1);
        repeatDistance = 0;

        int d1 = (int)Math.abs(current.distanceTo(closestSegment.location));
        int d2 = (int)Math.abs(current.distanceTo(targetPoint.location));

        // Waits until the rider starts moving away from the rejoin point. It then latches
        // targetObtained, so later updates skip this wait.
        if (d1 > lastSpokenDistance || targetObtained) {
            if (!targetObtained) {
                // The rider must then get 2 m closer to targetPoint than at the moment of latching
                // before the next instruction is given.
                targetDistance = (int)Math.abs(current.distanceTo(targetPoint.location)) - 2;
                targetObtained = true;
                log("Obtained Returning Target: Target Distance = %0", targetDistance);
            }
            int dr = (int)Math.abs(current.distanceTo(targetPoint.location));
            log("PRTR: distance = %0 | targetDistance = %1 | SpokenDistance = %2", dr, targetDistance, d1);
            if (dr < targetDistance) {

                // start looking for alternate route again as we could possibly have missed it if we turned around on a bend
                setNextPoint(closestSegment.next, current);

                // The route's last point has no named point after it, so it is kept.
                spokenPoint = nextSpoken.next != null ? nextSpoken.findNextNamedPoint() : nextSpoken;

                spokenPoint.minDistance = -1;
                spokenPoint.prevMinDistance = -1;
                spokenPoint.currentDistance = -1;
                spokenPoint.updateMinDistance(current);

                lastSpokenSegment = nextSpoken;
                String toSpeak = buildInstruction((int)closestSegment.distanceDifference(spokenPoint), spokenPoint.notes, "", true);

                if (toSpeak.length() > 0)
                    speak(toSpeak, 1);
                log("Told rider to continue: nextPoint = [%0] | nextSpoken = [%1]", closestSegment.index, spokenPoint.index);
                m_state = RouteState.TOWARD_SPOKEN;
            }
            else {
                // make sure they didn't miss the next point as well either on turn around or after coming back on course
                int d = (int) spokenPoint.getWeightedCost(m_speedMeter) + 2;
                // Floor of 40 m on how far the rider must be from the rejoin point before wrong
                // way is considered.
                if (d < 40)
                    d = 40;

                // Wrong way only when the rider is beyond that distance from the rejoin point and
                // is also farther from targetPoint than on the previous update.
                if (d1 > d && d2 > lastTargetDistance){
                    // they have passed the point they are turning around near
                    log("Wrong Way: spokenDistance = %0 | lastSpokenDistance = %1 || targetDistance = %2 | lastTargetDistance = %3", d1, lastSpokenDistance, d2, lastTargetDistance);
                    speak(tweakWrongWay, 1);
                    m_wrongWaySegment = targetPoint.findPrevNamedPoint();
                    distanceSinceSpoken = 0;
                    m_state = RouteState.WRONG_WAY;
                }
            }
        }
        else
            log("spokenDistance = %0 | lastSpokenDistance = %1 || targetDistance = %2 | lastTargetDistance = %3", d1, lastSpokenDistance, d2, lastTargetDistance);

        // Saved on every path as the baseline for the next update's comparisons.
        lastSpokenDistance = d1;
        lastTargetDistance = d2;
    }

    // handle making the turn at the spoken point, then announce the next instruction
    private void handleApproachingTarget(Location location)
    {
        TrackerService.getInstance().updateNotification(1);
        repeatDistance = 0;

        int d1 = (int)Math.abs(location.distanceTo(spokenPoint.location));
        int d2 = (int)Math.abs(location.distanceTo(targetPoint.location));

        // check if we are moving away from the spoken point
        if (d1 > lastSpokenDistance || targetObtained) {
            if (!targetObtained) {
                // Approach margin of 4 m, cut to 2 m when close: 50 gives 46, while 25 gives 21
                // and then 23.
                targetDistance = (int)Math.abs(location.distanceTo(targetPoint.location)) - 4;
                if (targetDistance < 30)
                    targetDistance += 2;
                targetObtained = true;
                log("Obtained Target [%1]: Target Distance = %0", targetDistance, targetPoint.index);
            }
            int dr = (int)Math.abs(location.distanceTo(targetPoint.location));
            log("PMT: distance = %0 | targetDistance = %1 | SpokenDistance = %2", dr, targetDistance, d1);

            if (dr < targetDistance) {
                boolean aboutActive = AboutActivity.aboutActive;

                // obtain next "spoken" destination
                RoutePoint np = spokenPoint.findNextNamedPoint();
                if (np != null) {
                    // Route distance from spokenPoint to np, less the straight-line distance
                    // already ridden past spokenPoint, e.g. 800 - 30 = 770.
                    int distance = (int) (spokenPoint.distanceDifference(np) - Math.abs(location.distanceTo(spokenPoint.location)));
                    String toSpeak = buildInstruction(distance, np.notes, spokenPoint.label, true);

                    if (toSpeak.length() > 0)
                        speak(toSpeak, 1);
                    lastSpokenSegment = nextSpoken;
                }
                else {
                    // no further instruction, fall back to the first point
                    np = routes.getPoint(0);
                    nextSpoken = null;
                }

                // find next point
                RoutePoint p = spokenPoint.next;

                // skip passed points, they may exist by the rejoin logic, and setNextPoint will start search for alternate route at old instruction point, if not passed
                while (p.isPassedBy(location))
                    p = p.next;

                // always set nextPoint to actual next point along route
                setNextPoint(p, location);

                // np is the next named point, or point 0 when none is left, so spokenPoint still
                // has a target.
                spokenPoint = np;
                spokenPoint.minDistance = -1;
                spokenPoint.prevMinDistance = -1;
                spokenPoint.currentDistance = -1;
                spokenPoint.updateMinDistance(location);

                log("Told rider to continue: nextPoint = [%0] | nextSpoken = [%1]", nextSpoken.index, spokenPoint.index);
                m_state = RouteState.TOWARD_SPOKEN;
            }
            else {

                if (checkMissed(location) != MissResult.NONE) {
                    recover(location, true, tweakMissedTurn);
                } else {
                    int d = (int) spokenPoint.getWeightedCost(m_speedMeter) + 2;
                    if (d < 32)
                        d = 32;
                    // Floor of 32 m, plus a 3 m tolerance on moving away from targetPoint, before
                    // wrong way is declared.
                    if (d1 > d && d2 > lastTargetDistance + 3) {
                        // they have passed the point they are trying to reach
                        speak(tweakWrongWay, 1);
                        m_wrongWaySegment = targetPoint.findPrevNamedPoint();
                        distanceSinceSpoken = 0;
                        m_state = RouteState.WRONG_WAY;
                    }
                }
            }
        }
        else
            log("spokenDistance = %0 | lastSpokenDistance = %1 || targetDistance = %2 | lastTargetDistance = %3", d1, lastSpokenDistance, d2, lastTargetDistance);

        lastSpokenDistance = d1;
        lastTargetDistance = d2;

        if (checkMissed(location) == MissResult.INSTRUCTION) {
            recover(location, true, tweakMissedTurn);
        }
    }

    private void handleRejoin(Location location)
    {
        RoutePoint start = nextSpoken.findPreviousSegmentStart();
        if (start.distanceFromPath(location, false) < backInRange)
        {
            int dt = (int) spokenPoint.remainingDistance(location, nextSpoken);
            String extraTweak = verbose ? Util.format(", then %0", spokenPoint.notes) : "";
            speak(tweakStillFollowing + ". Continue for %0%1", 1, formatDistance(dt), extraTweak);
            // bring back the state we were in before getting lost
            m_state = m_previousState;
        }
        else
            recover(location, true, tweakGetBack);
    }


    private void handleStarting(Location location)
    {
        String displayString = "";

        // find the segment we are OR have most recently passed
        // we can be on route even if we are between segments due to curves
        updateCurrentPoints(location);

        RoutePoint lastSegment = nextSpoken.findPreviousSegmentStart();
        // Compared below against average speed * m_turnFactor + m_turnDistance. With defaults and
        // an average of 15, that is 15 * 1.1 + 20 = 36.5.
        double distance = lastSegment.distanceFromPath(location, false);

        lastSpokenSegment = nextSpoken;

        log("Starting Segment = %0 | nextSpoken = [%1]", lastSegment.index, spokenPoint.index);
        // if we are within turning distance of the route, tell the rider which way to ride
        if (distance < m_speedMeter.average() * m_turnFactor + m_turnDistance)
        {
            // it doesn't matter which point we pass here, just so long as we get the same bearing back from all of them
            double bearing = location.bearingTo(lastSegment.getInterpolatedLocation(location));
            // Replaces the heading on the passed Location, which is the same object stored in
            // lastLocation.
            location.setBearing((float)bearing);

            // used to tell the rider how far from starting point they are
            double distanceToStart = Math.abs(location.distanceTo(routes.getPoint(0).location));
            displayString = Util.format("You are beginning on the course, %0 from the starting point.", formatDistance(distanceToStart));
            speak(displayString, 1);

            // On the first segment the rider must be on the track. Otherwise the code falls
            // through to announceNearest and stays in STARTING.
            if (lastSegment.index != 0 || lastSegment.isOnTrack(location) == true)
            {
                double turnMeters = lastSegment.next.distanceDifference(lastSegment.findNextNamedPoint());
                // Remaining part of this segment plus the route distance from its end to the next
                // named point, e.g. 120 - 40 + 300 = 380.
                int distToTurn = (int)(lastSegment.segmentLength - lastSegment.projectedDistance(location) + turnMeters);
                // The announcement below forces compass wording, giving e.g. "Ride 380 meters to
                // the East".
                updateRepeatDistance(distToTurn);

                // now use this to find the bearing we should be at
                announceBearing(location, "Ride~", true, distToTurn, (float)(lastSegment.bearing));
                m_state = RouteState.TOWARD_SPOKEN;
                return;
            }
            announceNearest(lastSegment, location, "Ride~", true);
        }
        else if (distance > 10)
            announceNearest(lastSegment, location, "Ride~", true);
        else
            // we're close to the starting point, lets name it for them
            announceNearest(lastSegment, location, "Nearest Point on the Ride", true);

        boolean aboutActive = AboutActivity.aboutActive;
        m_state = RouteState.STARTING;
    }

    // handle check to see if we are near the start point
    private void handleApproachingStart(Location location)
    {
        updateCurrentPoints(location);

        RoutePoint start = nextSpoken.findPreviousSegmentStart();
        double distance = start.distanceFromPath(location, false);
        // Re-announces every 250 of travel when more than 350 from the start, otherwise every 100.
        float distanceBetween = distance > 350 ? 250 : 100;

        log("Distance to Start = %0", formatDistance(distance));
        // Back on the route once within spokenPoint's weighted cost of the start segment.
        if (distance < spokenPoint.getWeightedCost(m_speedMeter))
        {
            // announce the heading
            announceBackOnCourse(location, start, "", true, true, false);
            // now we need to wait until we have traveled far enough away from this point
            m_state = RouteState.TOWARD_SPOKEN;
        }
        else {
            // move to closest point every now and then
            if (distanceSinceSpoken > distanceBetween) {
                if (!TrackerService.getInstance().settings.isQuiet())
                    announceNearest(start, location, "Nearest Point on the Ride", false);
                distanceSinceSpoken = 0;
            }
        }
    }

    // handle riding toward the next spoken point
    private void handleTowardSpoken(Location location)
    {
        // announce the upcoming marker once we are close to it
        if (upcomingPoint != null && (int)Math.abs(location.distanceTo(upcomingPoint.location)) < upcomingPoint.getWeightedCost(m_speedMeter) && nextSpoken.index >= upcomingPoint.getDepth())
        {
            // The marker is spoken once nextSpoken has reached its depth and the rider is within
            // its weighted cost. The following marker is then queued.
            speak(upcomingPoint.label, 1);
            upcomingPoint = upcomingPoint.findNextMarker();
        }

        int distanceToSpoken = (int)Math.abs(location.distanceTo(spokenPoint.location));
        // Latches true once more than 200 from spokenPoint; it is cleared at the turn and on
        // recovery.
        if (!RideSimulator.metric)
            RideSimulator.metric = distanceToSpoken > 200;

        log("Toward Spoken = %0 (Min Dist = %4) | GoFast = %3 | %1, %2", formatDistance(distanceToSpoken), location.getLatitude(), location.getLongitude(), RideSimulator.metric, spokenPoint.minDistance );
        // are we passed the spoken point?
        if (distanceToSpoken < spokenPoint.getWeightedCost(m_speedMeter) * approachFactor && arrived == false)
            TrackerService.getInstance().updateNotification(1);
        else
            TrackerService.getInstance().updateNotification(0);

        if (distanceToSpoken < spokenPoint.getWeightedCost(m_speedMeter))
        {
            // At the last point the distance is appended and arrived is set. onLocationUpdate then
            // ignores all later fixes until loadPreferences clears arrived.
            boolean lastPoint = spokenPoint.next == null;
            String distance = lastPoint ? Util.format(" in %0", formatDistance(distanceToSpoken)) : "";
            if (lastPoint) {
                arrived = true;
                TrackerService.getInstance().updateNotification(0);
            }

            speak(spokenPoint.notes + distance, 1);
            // The turn itself is handled in MAKING_TURN. The distances stored next are the
            // baselines for detecting the rider moving away.
            targetPoint = spokenPoint.findNextNearbyPoint();

            // don't jump ahead to next spoken here, as this is done in the making turn state in the region around the turn

            lastSpokenSegment = nextSpoken;
            lastSpokenDistance = (int)Math.abs(location.distanceTo(spokenPoint.location));
            lastTargetDistance = (int)Math.abs(location.distanceTo(targetPoint.location));
            targetObtained = false;

            // speed doesn't make sense once we have reached the turn
            RideSimulator.metric = false;

            m_state = RouteState.MAKING_TURN;
        }
        else {

            // look up to 500m ahead and behind the current segment for a part of the route within drift distance
            RoutePoint ahead = nextSpoken.findPreviousSegmentStart();
            // Ahead and behind are tried in turn on each pass. Zero-length points are stepped over
            // and do not add to the 500 m. offRoute is set only when both sides run out without a
            // segment within driftDistance.
            RoutePoint behind = ahead.previous;
            int closest = 9999999;
            double aheadLength = 0;
            double behindLength = 0;
            boolean offRoute;
            while (true) {
                if (ahead == null && behind == null) {
                    offRoute = true;
                    break;
                }
                if (ahead != null) {
                    if (ahead.segmentLength > 0) {
                        int dist = ahead.distanceFromPath(location, false);
                        if (dist < closest) {
                            // closest only ever holds distances above driftDistance, so any
                            // segment within range also passes dist < closest.
                            if (dist <= driftDistance) {
                                offRoute = false;
                                break;
                            }
                            closest = dist;
                        }
                        aheadLength += ahead.segmentLength;
                        ahead = ahead.next;
                        if (aheadLength > 500)
                            ahead = null;
                    }
                    else
                        ahead = ahead.next;
                }
                if (behind != null) {
                    if (behind.segmentLength > 0) {
                        int dist = behind.distanceFromPath(location, false);
                        if (dist < closest) {
                            if (dist <= driftDistance) {
                                offRoute = false;
                                break;
                            }
                            closest = dist;
                        }
                        behindLength += behind.segmentLength;
                        behind = behind.previous;
                        if (behindLength > 500)
                            behind = null;
                    }
                    else
                        behind = behind.previous;
                }
            }

            if (offRoute) {
                m_drifted = true;
                m_state = RouteState.DRIFTED;
                log("Drifted from processTowardSpoken: nextPoint = %0 | distance to point = %1", nextSpoken.index,
                        (double)Math.abs(location.distanceTo(nextSpoken.location)));
                if (m_backtrackCount == 0) {
                    speak(tweakDrifted, 1);
                    distanceSinceSpoken = 251;
                }
                else
                    speakBacktracking();
                RideSimulator.metric = false;
                return;
            }

            // remind the rider of the distance to the spoken point
            int distance2 = (int)spokenPoint.remainingDistance(location, nextSpoken);
            // Average speed / 3.6 (km/h to m/s) makes the reminder fire about a second early: 18
            // gives 5 m.
            if (repeatDistance > 0 && distance2 < repeatDistance + (int)(m_speedMeter.average() / 3.6)) {
                int displayDistance = distance2;
                // From 80 m up, rounded to the nearest 10: 347 becomes 350.
                if (distance2 >= 80)
                    displayDistance = (int)((double)distance2 / 10 + 0.5) * 10;

                // used to announce if we are closer to Coming Up distance
                if (repeatDistance == comingUpDistance) {
                    // coming up at comingUpDistance
                    if (spokenPoint != null) {
                        speak("In %0, %1", 1, formatDistance(displayDistance), spokenPoint.notes);
                    } else
                        speak("%1 in %0", 1, formatDistance(displayDistance), spokenPoint.notes);
                    // comingUpDistance is always the last reminder; 0 turns reminders off until
                    // updateRepeatDistance sets a new one.
                    repeatDistance = 0;
                }
                else {
                    // let them know we are still at the same distance away
                    String extraTweak = verbose ? Util.format(", then %0", spokenPoint.notes) : "";
                    speak("Continue for %0%1", 1, formatDistance(displayDistance), extraTweak);
                    // Steps down by longReminder with comingUpDistance as the floor: 3000, 2000,
                    // 1000, then 150.
                    repeatDistance -= longReminder;
                    if (repeatDistance < comingUpDistance)
                        repeatDistance = comingUpDistance;
                }
            }

            MissResult result = checkMissed(location);
            if (result == MissResult.NORMAL)
                recover(location, true, tweakMissedChunk);
            else if (result == MissResult.INSTRUCTION)
                recover(location, true, tweakMissed);
            else {
                // Off course when the rider is more than twice offCourseDistance (200 by default)
                // farther from nextSpoken than its closest recorded approach.
                boolean drifted = false;
                String reason = "";
                // check if off course, when the profile or the "checkOffCourse" setting asks for it
                if (TrackerService.getInstance().trackSummary.shouldCheckOffCourse() && nextSpoken != null && (Math.abs(location.distanceTo(nextSpoken.location)) - nextSpoken.minDistance > offCourseDistance * 2)) {
                    drifted = true;
                    reason = Util.format("nextPoint [%0]", nextSpoken.index);
                }
                if (drifted == false) {
                    // check if drifted from last segment
                    if (nextSpoken != null)
                        drifted = routes.isFarFromTrack(location, nextSpoken, offCourseDistance);
                    else
                        drifted = routes.isFarFromTrack(location, spokenPoint, offCourseDistance);

                    if (drifted == true)
                        reason = "Distance from track";
                }

                if (drifted == true){
                    log("Off Course, Caused by %0", reason);
                    recover(location, true, "");
                }
            }
        }

    }


    private void updateCurrentPoints(Location location)
    {
        String st = "update";

        // search backwards for a rejoin segment
        rejoinRoute(location, null, false, 0, 0);
        // Saved before the forward search, which replaces nextSpoken and spokenPoint.
        RoutePoint closest = nextSpoken;

        // if point has length, get previous segment
        if (closest.index > 0)
            closest = closest.findPreviousSegmentStart();

        // then search forwards
        rejoinRoute(location, null, true, 0, 0);
        RoutePoint closest2 = nextSpoken;

        // if point has length, get previous segment
        if (closest2.index > 0)
            closest2 = closest2.findPreviousSegmentStart();

        double dr = closest.distanceFromPath(location, false);

        double dr2 = closest2.distanceFromPath(location, false);

        // fall back to the backward result if the forward one is clearly worse
        if ((dr2 > 500 && dr < dr2) || (dr < 100 && dr2 > 100))
            st = "update2";

        // Only the backward result needs re-applying; otherwise the points set by the forward
        // search stay.
        if (st.equals("update2"))
        {
            setNextPoint(closest.next, location);

            // if heading towards a labelled point, then use it, even if it is a nearby turning
            if ((closest.isOnTrack(location) || closest.index == 0) && nextSpoken.notes.length() > 0)
                spokenPoint = nextSpoken;
            else
            {
                spokenPoint = nextSpoken.findNextNamedPoint();
            }

            spokenPoint.minDistance = -1;
            spokenPoint.prevMinDistance = -1;
            spokenPoint.currentDistance = -1;
            spokenPoint.updateMinDistance(location);

            // find upcoming marker
            upcomingPoint = nextSpoken.findNextMarker();
        }
    }
    // ****************************************************
    // ********** PUBLIC STATE HANDLER **************
    public void setLost()
    {
        // Saved for handleRejoin, which restores it once the rider is back within backInRange.
        m_previousState = m_state;
        m_state = RouteState.AM_LOST;
    }

    public void setRoute(String file, String content)
    {
        routes = new TrackLoader(this);
        routes.loadFromFile(file, content);
    }

    public void loadRouteJson(JSONObject route)
    {
        routes = new TrackLoader(this);
        routes.loadFromJson(route);
    }

    /**
     * Called on the loader's worker thread after each load attempt; the result reaches the UI
     * thread through onRouteLoaded, so nothing is done here.
     */
    public void routeLoaded()
    {
    }

    public void onLocationUpdate(Location location, double speed, float distanceDriven)
    {
        try {
            lastLocation = location;
            // lastLocation is stored before this check, so getRemainingDistance sees every fix,
            // even with no route or after arrival.
            if (routes.getPointCount() == 0 || arrived)
                return;

            distanceSinceSpoken += distanceDriven;
            hasFix = true;
            m_speedMeter.add(speed);
            // Refreshed before dispatch, so every handler sees minimum distances that include this
            // fix.
            if (spokenPoint != null)
                spokenPoint.updateMinDistance(location);
            if (nextSpoken != null)
                nextSpoken.updateMinDistance(location);

            // stay in drifted state while the speech engine is connected
            if (m_drifted && TrackerService.getInstance().isSpeaking())
                return;

            // Cleared only when not connected, so that update runs the DRIFTED handler.
            m_drifted = false;
            switch (m_state) {
                case JUST_STARTED:
                    handleStarting(location);
                    break;
                case STARTING:
                    handleApproachingStart(location);
                    break;
                case TOWARD_SPOKEN:
                    handleTowardSpoken(location);
                    break;
                case MAKING_TURN:
                    handleApproachingTarget(location);
                    break;
                case WRONG_WAY:
                    handleMakingTurn(location);
                    break;
                case OFF_COURSE: // recover must pass false to this
                    recover(location, false, "");
                    break;
                case RETURNING_TO_ROUTE: // after fixing wrong way or off course, brings user back to route
                    handleReturning(location);
                    break;
                case AM_LOST:
                    handleRejoin(location);
                    break;
                case DRIFTED:
                    recover(location, true, "~");
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            // Errors are logged and swallowed. The state is left as it was, so the next fix
            // retries the same handler.
            try {
                TrackerService.getInstance().log.logException(Util.format("Route Manager Error from %0 (%1)", ex.getClass().getSimpleName(), ex.getMessage()), ex);
            } catch (Exception ignored) {
            }
        }
    }

}
