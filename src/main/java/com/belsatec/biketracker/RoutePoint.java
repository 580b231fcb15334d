package com.belsatec.biketracker;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.base.core.util.Util;

/**
 * Represents one point from the track, as well as methods to calculate
 * geographic information.
 */
public class RoutePoint {

    public double latitude = 0;
    public double longitude = 0;
    public double altitude = 0;
    public double distanceMeters = 0;

    public double segmentLength = 0;
    public double bearing = 0;
    public long time = 0;
    public int index = 0;
    public String notes = "";
    public String label = "";
    public RoutePoint previous = null;
    public RoutePoint next = null;
    
    public int minDistance = -1;
    public int prevMinDistance = -1;
    public int currentDistance = -1;
    
    private int cachedIndex = -1;

    
    private static ArrayList exceptionWords = null;
    
    private static SimpleDateFormat isoDateFormat = null;
    

    public Location location = new Location("");
    public boolean reversed = false;
    
    
    
    /**
     * Appends to a chain: previous gets this as next and the index continues from it. The previous
     * point's bearing and segment length are filled in only when this point's coordinates are
     * loaded.
     */
    public RoutePoint(RoutePoint previous) {
        this.previous = previous;
        if (previous != null) { 
        	previous.next = this;
        	index = previous.index + 1;
        } 
        if (exceptionWords == null) loadTweakExceptions();
        // One formatter is shared by every point. The 'Z' in the pattern is a literal, so setting
        // the GMT zone is what makes parsed times UTC.
        if (isoDateFormat == null) {
			isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			isoDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
    }
    
    
    /** Normalizes angles to be within the range -180..180
     * @param angle Angle to be normalized
     */
    public static double normalizeAngle(double angle) {
        // Only one wrap is applied, so input must lie within -540..540; 270 becomes -90. A
        // difference of two bearingTo results stays inside that range.
        if (angle > 180) {
            angle -= 360;
        }
        else if (angle < -180) {
            angle += 360;
        }
        return angle;
    }
    
    /** Loads from user preferences the words after which "St" is read as "Saint".
     */
    public static void loadTweakExceptions() {
    	
    	// Shared by all points: the first point reads them, and TweakActivity again after an
    	// edit. Needs the MainActivity instance to exist.
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance().getApplicationContext());
	        String exceptions = prefs.getString("textTweakExceptions", "onto,on,at");
	        String[] exceptionArray = exceptions.split(",");
	        exceptionWords = new ArrayList();
	        
	        int i;
	        for (i = 0; i < exceptionArray.length; i++) {
	        	exceptionWords.add(exceptionArray[i]);
      	        Util.log("Exception: %0", exceptionArray[i]); 
	        }
    }


    /** Calculates the perpendicular distance between a location and the segment
     * that starts at this way-point.
     */
    public int distanceFromPath(Location location, boolean atEnd) {
    	if ((next == null) || (segmentLength == 0.0)) {
			return (int)(Math.abs(location.distanceTo(this.location)));
		}

    	// More than 90 degrees off the segment bearing means the location is behind the start, so
    	// the straight distance to this point is used.
    	double angle1 = this.bearing - this.location.bearingTo(location);
    	angle1 = normalizeAngle(angle1);
    	
    	if ((angle1 > 90) || (angle1 < -90)) {
    		return (int)(Math.abs(location.distanceTo(this.location)));
    	}
    	
    	
    	double angle2 = this.bearing + 180.0;
    	angle2 = normalizeAngle(angle2);
    	angle2 = angle2 - next.location.bearingTo(location);
    	angle2 = normalizeAngle(angle2);
 
    	
    	if ((angle2 > 90) || (angle2 < -90)) {
    		if ((next.next == null) && (atEnd)) {
    			// Sentinel for a location past the end of the final segment, so that segment never
    			// wins a nearest-segment comparison when atEnd is set.
    			return 9999999;
    		}
    		return (int)(Math.abs(location.distanceTo(next.location)));
    	}
    	
    	double angle = angle2;
    	
    	double radians = 0.0174532925 * angle;
    	double distance = Math.abs(location.distanceTo(next.location));
    	// Offset measured from the segment end: 100 m from next at 30 degrees off the reversed
    	// bearing gives sin(30°) × 100 = 50 m.
    	double perpDistance = Math.sin(radians) * Math.abs(distance);

		return (int)(Math.abs(perpDistance));
    }
    
    
    /** Returns the distance along this segment from this way-point to the
     * projection of the location, or 0 if the location is outside the segment.
     */
    public double projectedDistance(Location location) {
    	if ((next == null) || (segmentLength == 0.0)) { return 0.0; }

    	double angle = normalizeAngle(bearing + 180.0);
    	angle = angle - next.location.bearingTo(location);
    	angle = normalizeAngle(angle);
    	
    	// Don't compute projected distances that are behind me.
    	if ((angle > 90) || (angle < -90)) {
    		return 0.0;
    	}
    	
    	double angle1 = this.bearing - this.location.bearingTo(location);
    	angle1 = normalizeAngle(angle1);
    	
    	if ((angle1 > 90) || (angle1 < -90)) {
    		return 0.0;
    	}
    	 	
    	double radians = 0.0174532925 * angle1;
    	double distance = Math.abs(location.distanceTo(this.location));
    	// Distance along the segment: 200 m from this point at 60 degrees off the bearing projects
    	// to cos(60°) × 200 = 100 m.
    	double projectedDistance = Math.cos(radians) * distance;

		
		return projectedDistance;
    }


    /** Traverses back up the way-point list until a way-point with a non-zero
     * segment length is found.
     */
    public RoutePoint findPreviousSegmentStart() {
        RoutePoint retVal = this.previous;
        if (this.previous == null) {
            return this;
        }
        // Zero-length segments come from repeated positions and are skipped, but the walk stops at
        // the first point. The first point returns itself.
        while ((retVal.segmentLength == 0.0) && (retVal.previous != null)) {
            retVal = retVal.previous;
        }
        return retVal;
    }


    /** Returns the depth of this way-point in tree form.
     */	
	public int getDepth() {
		if (this.cachedIndex >= 0) {
			return this.cachedIndex;
		}
		
		int ret = this.index;
		
		RoutePoint point = this;
		double searchDistance = 0.0;
		// Walks back until the segments passed add up to at least 100 m or the start is reached,
		// returning the index of the earliest point reached.
		while (((point = point.previous) != null) && (searchDistance < 100.0)) {
			searchDistance += point.segmentLength;
			ret = point.index;
		}
		return ret;
	}
	

    /** Returns the distance between the specified location and this way-point.
     */
    public double distanceTo(Location location) {
        return Math.abs(location.distanceTo(this.location));
    }
    
        /** Returns the remaining distance from the location to the specified
         * way-point, skipping ahead if that way-point has already been passed.
         */
        public double remainingDistance(Location location, RoutePoint point) {
	
	    // Once the target is passed, aim at the point after the next non-zero segment, so repeated
	    // positions are skipped.
	    if (point.isPassedBy(location)) {
	    	while ((point != null) && (point.segmentLength == 0.0)) {
	            point = point.next;
	        }		
	    	if (point != null) { point = point.next; }
	    }
	
        if (point == null) { 
		return 0.0; 
        }
	
	double xDistance = distanceDifference(point); 
	// Remaining part of the current segment plus the track distance between the target and this
	// point.
	return point.findPreviousSegmentStart().segmentLength -
	       point.findPreviousSegmentStart().projectedDistance(location) +
	       xDistance;
        }
    
    
    /** Returns the distance between the specified way-point and this way-point.
     */
    public double distanceDifference(RoutePoint point) {
    	if (point == null) { 
    		return 0.0; 
    	}
    	return Math.abs(point.distanceMeters - this.distanceMeters);
    }
    
    // Get the weighted cost of turning off the track
    public double getWeightedCost(RunningAverage speedAverage) {
    	// Reversed turns and markers use the tight turn distance in place of the normal one.
    	if (this.reversed || this.isMarker()) {
    		return (speedAverage.average() * RouteManager.m_turnFactor) + RouteManager.m_tightTurnDistance;
    	} 
    	else {
    		return (speedAverage.average() * RouteManager.m_turnFactor) + RouteManager.m_turnDistance;
    	}
    }
    
    
    /** Retrieve the next way-point that is a user-defined way-point (which is
     * marked with "~").
     */
    public RoutePoint findNextMarker() {
        RoutePoint point = this;
        while ((point.next != null) && (!(point.next.isMarker()))) {
            point = point.next;
        }
        return point.next;
    }
    
    
    /** Retrieve the next way-point that has text notes and is not a marker.
     */
    public RoutePoint findNextNamedPoint() {
        RoutePoint point = this;
        while ((point.next != null) && ((point.next.notes.length() == 0)
        		|| (point.next.isMarker())) 
        	   ) {
            point = point.next;
        }
        return point.next;
    }
    
    
    /** Retrieve the next way-point that has text notes, searching no further
     * than about 50 meters.
     */
    public RoutePoint findNextNearbyPoint() {
        RoutePoint point = this;
		// The 50 m budget includes this point's own segment.
		double searchDistance = this.segmentLength;

        while ((point.next != null) && (point.next.notes.length() == 0)
        		&& (searchDistance < 50.0)) {
        	point = point.next;
			searchDistance += point.segmentLength;
        }
        // Never null: with no nearby noted point, the last point examined is returned, which may
        // be this point.
        return (point.next != null) ? point.next : point;
    }    

    
    /** Retrieve the previous way-point that has text notes and is not a marker.
     */
    public RoutePoint findPrevNamedPoint() {
        RoutePoint point = this;
        while ((point.previous != null) && 
        		((point.previous.notes.length() == 0)
        		|| (point.previous.isMarker()))
               ) {
            point = point.previous;
        }
        return point.previous;
    }
    
    
    /** Determines whether the specified location lies on the line between this
     * way-point and the way-point that follows it.
     */
    public boolean isOnTrack(Location location) {
    	// The location counts as on track only between the perpendiculars through both ends of the
    	// segment.
    	if ((this.next == null) || (this.segmentLength == 0.0)) {
    		return false;
    	}

    	// First see if we are behind the way-point segment.
    	
    	double bearingDifference = this.bearing - this.location.bearingTo(location);
    	bearingDifference = normalizeAngle(bearingDifference);
    	if ((bearingDifference > 90) || (bearingDifference < -90)) {
    		return false;
    	}

    	// Now see if we are beyond the way-point segment.
    	
    	bearingDifference = normalizeAngle(this.bearing + 180.0)
    							   - this.next.location.bearingTo(location);
    	bearingDifference = normalizeAngle(bearingDifference);    
    	if ((bearingDifference > 90) || (bearingDifference < -90)) {
    		return false;
    	}
    	else {
    		return true;
    	}
    }
      
    
    /** Returns the point on the segment to the next way-point that lies closest
     * to the location, or this way-point's location if there is none.
     */
    public Location getInterpolatedLocation(Location location) {
    	if ((this.next == null) || (this.segmentLength == 0.0)) {
    		return this.location;
    	}

    	// See if we are beyond the way-point segment.
    	
    	double bearingDifference = normalizeAngle(this.bearing + 180.0) - this.next.location.bearingTo(location);
    	bearingDifference = normalizeAngle(bearingDifference);    
    	if ((bearingDifference > 90) || (bearingDifference < -90)) {
    		return this.location;
    	}
    	else {
    		
    		double bearingToLocation = this.location.bearingTo(location);
    		double bearingDiff = this.bearing - bearingToLocation;
    		// After Math.abs the value is 0..180, so only the over-90 test can fire.
    		bearingDiff = Math.abs(normalizeAngle(bearingDiff));
    		if ((bearingDiff > 90) || (bearingDiff < -90)) {
    			return this.location;
    		}
    		    		
    		double radians = 0.0174532925 * bearingDiff;
    		double distanceToLocation = Math.abs(location.distanceTo(this.location));
    		double perpDistance = Math.cos(radians) * Math.abs(distanceToLocation);
    		// Fraction of the way along the segment, with segmentLength as its length; 40 m along a
    		// 100 m segment gives 0.4, applied linearly to latitude and longitude.
    		double pointRatio = perpDistance / this.segmentLength; 

    		
    		double interpolatedLatitude = this.latitude + 
    			(pointRatio * (this.next.latitude - this.latitude));
    		double interpolatedLongitude = this.longitude + 
    			(pointRatio * (this.next.longitude - this.longitude));
    		
    		Location interpolatedLocation = new Location("");
    		interpolatedLocation.setLatitude(interpolatedLatitude);
    		interpolatedLocation.setLongitude(interpolatedLongitude);
    		return interpolatedLocation;
    	}
    }

    
    /** Determines if the user has "passed by" the way-point.
     */
    public boolean isPassedBy(Location location) {
    	
    	if (this.previous == null) { return false; }
    	
    	// See if this location precedes the "next" way-point.

    	double angle = this.findPreviousSegmentStart().location.bearingTo(this.location) + 180.0;
    	angle = normalizeAngle(angle);
    	angle = angle - this.location.bearingTo(location);
    	angle = Math.abs(normalizeAngle(angle));
    	
    	
    	// Between 45 and 90 degrees the location is level with the point. It counts as passed only
    	// if a later segment lies nearer than the incoming one; the walk stops at the track end or
    	// once the point reached is over 50 m away.
    	if (angle <= 90  && (angle > 45)) {
    		// Now see if another way-point precedes this location. If not,
    		// then the user is in-between the points and is not yet considered
    		// to have already passed this way-point.
			
			double thisDistance = this.findPreviousSegmentStart().distanceFromPath(location, false);
			
			RoutePoint point = this;
			
			while (true) {
				
				RoutePoint point2 = point;
				while ((point2 != null) && (point2.segmentLength == 0.0)) {
		            point2 = point2.next;
		        }		
				if (point2 != null) { point2 = point2.next; }

				if (point2 == null) {
					return false;
				}
				
				double distance = point2.findPreviousSegmentStart().distanceFromPath(location, false);
				
				if (distance < thisDistance) {
					return true;
				}
				else if ((Math.abs(location.distanceTo(point.location)) > 50.0)) {
					return false;
				}
				point = point2;
			}
    	}
    	else {
    		if (angle > 90) {
    			return true;
    		}
    	}
    	return false;
    }


    /** Returns true if this way-point is user defined (its notes are "~").
     */
    public boolean isMarker() {
        return this.notes.equals("~");
    }
    
    
    public boolean isDeeperThan(RoutePoint point) {
        return this.index > point.index;
    }
    
    /** Returns true if the location is closer than the last measured distance.
     */
    public boolean isWithinRange(Location location) {
    	// Negative means updateMinDistance has not recorded a distance yet.
    	if (this.currentDistance < 0) {
    		return false;
    	}
    	return ((int)(Math.abs(location.distanceTo(this.location))) 
    			< this.currentDistance) ? true : false;       	
    }

        
    
    /** Loads this way-point from the specified JSON object.
     */
    public void loadFromJson(JSONObject json) {
		try {
		    this.latitude = json.getDouble("y");
		    this.longitude = json.getDouble("x");
		    this.location.setLatitude(latitude);
		    this.location.setLongitude(longitude);
		    if (this.previous != null) {
		        // Each point completes its predecessor's segment, so points must be loaded in
		        // track order, with previous already positioned.
		        previous.bearing = previous.location.bearingTo(location);
		        previous.segmentLength = previous.location.distanceTo(location);
		    }

		    this.altitude = json.getDouble("e");
		    // Distance is optional and defaults to 0. A missing "y", "x" or "e" stops loading and
		    // leaves the fields set so far.
		    if (json.has("d")) {
		    	this.distanceMeters = json.getDouble("d");
		    } else {
		    	this.distanceMeters = 0;
		    }
		} catch (JSONException ex) {
			Util.log("Error loading Track Point: %0", ex.getMessage());
			try {
				TrackerService.getInstance().log.write(Util.format(
						  "Error Loading Track Point from %0 (%1)", 
						  ex.getClass().getSimpleName(),
						  ex.getMessage()));
			} catch (Exception unk) { /* Don't let service exceptions stop me ... */ }
		}
    }
    
    /** Reads the value of the named element from the parser into this way-point.
     */
    public void readXmlElement(XmlPullParser parser, String name) {
    	if (name.equals("LatitudeDegrees")) {
    		try {
				// Advances to the text node holding the element's value. A read or parse failure
				// leaves the field unchanged.
				parser.next();
				this.latitude = Double.parseDouble(parser.getText());
	            this.location.setLatitude(this.latitude);
	            this.location.setAltitude(0.0);
	            if (this.previous != null) {
	            	// Recomputed on both coordinate elements; after the first only one coordinate
	            	// is current, and the second brings the segment to its final value.
	            	previous.bearing = (float)previous.location.bearingTo(location);
	            	previous.segmentLength = previous.location.distanceTo(location);
	            }
			} catch (XmlPullParserException e) {
				
			} catch (IOException e) {
				
			}
        } else if (name.equals("LongitudeDegrees")) {
    		try {
    			parser.next();
    			this.longitude = Double.parseDouble(parser.getText());
	            this.location.setLongitude(this.longitude);
	            this.location.setAltitude(0.0);
	            if (this.previous != null) {
	            	previous.bearing = (float)previous.location.bearingTo(location);
	            	previous.segmentLength = previous.location.distanceTo(location);
	            }
			} catch (XmlPullParserException e) {
				
			} catch (IOException e) {
				
			}
        } else if (name.equals("AltitudeMeters")) {
    		try {
    			parser.next();
    			this.altitude = Double.parseDouble(parser.getText());
			} catch (XmlPullParserException e) {
				
			} catch (IOException e) {
				
			}
        } else if (name.equals("DistanceMeters")) {
    		try {
    			parser.next();
    			this.distanceMeters = Double.parseDouble(parser.getText());
			} catch (XmlPullParserException e) {
				
			} catch (IOException e) {
				
			}

        } else if (name.equals("Notes")) {
    		try {
    			parser.next();
    			setNotes(parser.getText());
			} catch (XmlPullParserException e) {
				
			} catch (IOException e) {
				
			}

        } else if (name.equals("Time")) {
    		try {
				parser.next();
				
			    // Any failure, including a missing formatter, leaves time unchanged, which is 0 on
			    // a fresh point. Fractional seconds are dropped, as for course point times.
			    String text = parser.getText();
			    if (text.indexOf(".") > 0) { text = text.substring(0, text.indexOf(".")) + "Z"; }
			    this.time = isoDateFormat.parse(text).getTime();
			} catch (Exception e) {
				
			}
        }
    }

    
    /** Sets or modifies the notes associated with this way-point.
     */
    public void setNotes(String notes) {
    	
        if (notes == null) { notes = ""; }
        notes = notes.replace("  ", " ");
        notes = notes.trim();
        this.notes = notes;
        
        // Text after the first "|" becomes the label. With nothing before the bar, the point
        // becomes a marker ("~").
        if (this.notes.contains("|")) {
        	int markerIndex = this.notes.indexOf("|");
        	this.label = this.notes.substring(markerIndex + 1).trim();
        	if (markerIndex > 0) {
        		this.notes = this.notes.substring(0, markerIndex).trim();
        	}
        	else {
        		this.notes = "~";
        	}
        }
        	
        
        // A leading "-" marks the turn as reversed and is dropped from the text.
        if (this.notes.startsWith("-")) {
            this.reversed = true;
            this.notes = this.notes.substring(1);
        }
        
        // Spacing after "/" lets each side of a pair such as "N/S" expand as its own word. The
        // double-space collapse runs once, so three spaces still leave two.
        this.notes = this.notes.replace("/", "/ ");
        this.notes = this.notes.replace("  ", " ");
        
        notes = "";
        
        String[] words;
        words = this.notes.split(" ");
        
        for (int i = 0; i < words.length; i++) {
            
        	String tweakedWord = words[i];
            
            if (tweakedWord.endsWith(".") ||
                tweakedWord.endsWith(",") ||
                tweakedWord.endsWith("/") ||
                tweakedWord.endsWith(":") ||
                tweakedWord.endsWith(";") ||
                tweakedWord.endsWith("\"")) 
            {
                // Trailing punctuation is ignored for matching only; a replaced word loses it
                // ("St." becomes "Street"), while an unmatched word keeps it.
                tweakedWord = tweakedWord.substring(0, tweakedWord.length() -1);
            }
            
            if (tweakedWord.equalsIgnoreCase("n")) {
                words[i] = "North";
            }
            else if (tweakedWord.equalsIgnoreCase("s")) {
                words[i] = "South";
            }
            else if (tweakedWord.equalsIgnoreCase("e")) {
                words[i] = "East";
            }
            else if (tweakedWord.equalsIgnoreCase("w")) {
                words[i] = "West";
            }
            else if (tweakedWord.equalsIgnoreCase("nw")) {
                words[i] = "Northwest";
            }
            else if (tweakedWord.equalsIgnoreCase("sw")) {
                words[i] = "Southwest";
            }
            else if (tweakedWord.equalsIgnoreCase("ne")) {
                words[i] = "Northeast";
            }
            else if (tweakedWord.equalsIgnoreCase("se")) {
                words[i] = "Southeast";
            }
            else if (tweakedWord.equalsIgnoreCase("ct")) {
                words[i] = "Court";
            }
            else if (tweakedWord.equalsIgnoreCase("rd")) {
                words[i] = "Road";
            }
            else if (tweakedWord.equalsIgnoreCase("ave")) {
                words[i] = "Avenue";
            }
            else if (tweakedWord.equalsIgnoreCase("blvd")) {
                words[i] = "Boulevard";
            }
            else if (tweakedWord.equalsIgnoreCase("st")) {
                // "St" as the first word, or after an exception word, reads as "Saint", otherwise
                // "Street": "Main St" gives "Main Street", "on St Clair" gives "on Saint Clair".
                // The previous word is compared as already rewritten, punctuation included.
                if (i != 0) {
                	boolean isPreposition;

                	try {
	                    String preWord = words[i - 1];
	                    
	                    isPreposition = false;
	                    
	                    for (int j = 0; j < exceptionWords.size(); j++) {
	                    	if (((String)exceptionWords.get(j)).equalsIgnoreCase(preWord)) {
	                    		isPreposition = true;
	                    		break;
	                    	}
	                    }
                	} catch (Exception e) {
                		// If the exception list cannot be read, "St" becomes "Street".
                		isPreposition = false;
                	}
                	
                    if (!isPreposition) {
                        words[i] = "Street";
                    }
                    else {
                        words[i] = "Saint";
                    }
                }
                else {
                    words[i] = "Saint";
                }
            }
            else if (tweakedWord.equalsIgnoreCase("pkwy")) {
                words[i] = "Parkway";
            }
            else if (tweakedWord.equalsIgnoreCase("cres")) {
                words[i] = "Crescent";
            }
            else if (tweakedWord.equalsIgnoreCase("dr")) {
                words[i] = "Drive";
            }
            else if (tweakedWord.equalsIgnoreCase("pl")) {
                words[i] = "Place";
            }
            else if (tweakedWord.equalsIgnoreCase("cir")) {
                words[i] = "Circle";
            }
            else if (tweakedWord.equalsIgnoreCase("ln")) {
                words[i] = "Lane";
            }            
            else if (tweakedWord.equalsIgnoreCase("cl")) {
                words[i] = "Close";
            }            

            notes = notes + words[i] + " ";
        }
        this.notes = notes.trim();
    }
    
    /** Records the current distance to the location and tracks the minimum seen.
     */
    public void updateMinDistance(Location location) {
    	if (location == null) { return; }
    	
        this.currentDistance = (int)(Math.abs(location.distanceTo(this.location)));
                
        // A negative minimum means none was recorded; the minimum being replaced is kept in
        // prevMinDistance.
        if ((this.currentDistance < this.minDistance) || (this.minDistance < 0)) {
        	this.prevMinDistance = this.minDistance;
        	this.minDistance = this.currentDistance;
        }
    }
    
    
    /** Creates a new way-point at the interpolated location between this
     * way-point and this.next, linked to both.
     */
	public RoutePoint insertBetween(Location location) {
		// Built unlinked, then pointed at this and next; this.next and next.previous are left
		// unchanged, so splicing it into the chain is up to the caller. Requires a non-null next.
		RoutePoint newPoint = new RoutePoint(null);
		Location pointLocation = getInterpolatedLocation(location);
		newPoint.latitude = pointLocation.getLatitude();
		newPoint.longitude = pointLocation.getLongitude();
		newPoint.location.setLatitude(newPoint.latitude);
		newPoint.location.setLongitude(newPoint.longitude);
		newPoint.altitude = location.getAltitude();
		newPoint.segmentLength = pointLocation.distanceTo(next.location);
		newPoint.distanceMeters = next.distanceMeters - newPoint.segmentLength;
		newPoint.bearing = (float)pointLocation.bearingTo(next.location);
		newPoint.index = this.index;
		
		newPoint.next = this.next;
		newPoint.previous = this;
		return newPoint;
	}


}
