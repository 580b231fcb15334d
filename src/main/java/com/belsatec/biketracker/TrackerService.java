/*
 * Runs ride tracking in the background. onStartCommand reads intent extras that switch speech, set
 * the distance tweak factor, start or stop a track, start GPS updates, and manage a secondary
 * summary and the distance offset. Each GPS fix goes through onLocation, which filters by
 * accuracy, derives distance and speed, feeds the two RideStats summaries and the route manager,
 * writes GPX points and refreshes the main screen. A static instance, set in onCreate and cleared
 * in onDestroy, lets activities and helpers reach the live service. Every fix restarts a
 * four-second GpsLostTimer whose expiry sets gpsLost, and the next fix reports it.
 */
package com.belsatec.biketracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

import app.base.core.util.Util;

public class TrackerService extends IntentService implements RequestListener {
    /**
     * Null whenever the service is not running, so callers such as the click listeners check it
     * before use.
     */
    private static TrackerService instance = null;
    /**
     * Multiplies every distance measured between fixes; replaced by the "Tweak" extra and written
     * into the track's .sum file.
     */
    public float                  tweakFactor = 1.004F;
    private final IBinder iBinder = new TrackerBinder(this);
    private VoiceAnnouncer notifier = null;
    LocationManager locationManager = null;
    private LocationListener locationListener = null;
    private GpxWriter gpxWriter = new GpxWriter();
    public FileLogger log = new FileLogger();
    public RideStats stats = new RideStats();
    private SimpleDateFormat timeFormat = null;
    /**
     * Last accepted fix; 0,0 means none yet, so the first fix of a track adds zero distance.
     */
    public double lastLat = 0;
    public double lastLon = 0;
    /**
     * Position of the last fix that was fast enough, used to measure across a slow stretch.
     */
    public double segmentLat = 0;
    public double segmentLon = 0;
    /**
     * Wall-clock milliseconds of the previous fix of any accuracy; 0 means none, which makes the
     * first time delta zero.
     */
    public long lastFixTime = 0;
    public long startTime = 0;
    public int  pointCount = 0;     // Number of accepted track points
    /**
     * Histogram of accepted fix accuracies in metres, clamped to 1..7, indexed by accuracy minus
     * one.
     */
    public int  accuracyCounts[] = new int[7];
    public String trackName = "";
    /**
     * Either flag lets announce speak: the first comes from the "Speaking" extra, the second from
     * setSpeakEnabled.
     */
    private boolean speakEnabled = false;
    private boolean forceSpeak = false;
    /**
     * routePath gets every recorded point; summaryPath only points where the track summary reaches
     * a lap.
     */
    PolylineOptions routePath = new PolylineOptions();
    PolylineOptions summaryPath = new PolylineOptions();
    private float                 currentSpeed = 0;
    /**
     * Set by a slow fix so the next fast fix measures its distance from the segment point instead
     * of the previous fix.
     */
    private boolean               segmentPending = false;
    public boolean                online = false;
    public boolean                onWifi = false;
    public RideStats              trackSummary = new RideStats();
    public RideStats              subSummary = new RideStats();

    private boolean recording = false;
    private QuietAppsManager      quietGate = null;
    public String lastTrackName = "";

    final Criteria criteria = new Criteria();

    MockLocationSource gpxData = new MockLocationSource();

    public ProfileList settings = null;
    public ProfileList specialSettings = null;
    public TrackerStateStore stateStore = null;
    public RouteManager announcer = null;
    /**
     * Time of the latest fix in milliseconds, used to say how long the fix was missing.
     */
    private long lastFixMillis = 0;
    boolean gpsLost = false;

    private CountDownTimer gpsTimer = null;

    public static TrackerService getInstance() {
        return instance;
    }

    /**
     * Returns early without either location permission, leaving counters untouched and no updates
     * requested; otherwise asks for every GPS fix (no minimum time or distance) and clears the
     * per-track counters.
     */
    private void startLocationUpdates() {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if ( checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
             checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        lastFixMillis = 0;
        gpsLost = false;
        pointCount = 0;
        trackSummary.reset();
        subSummary.reset();
        for ( int pos = 0; pos < accuracyCounts.length; pos++ ) {
            accuracyCounts[ pos ] = 0;
        }
    }

    @SuppressLint("SimpleDateFormat")
    public TrackerService() {
        super("BikeTracker");
        // UTC timestamp pattern with second precision.
        timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Intents are handled in onStartCommand, which does not pass them on to the IntentService
     * queue, so nothing arrives here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

    }

    /**
     * Any exception, such as announcer still being null, is logged and reported as no route.
     */
    public boolean hasRoute() {
    	try { return announcer.hasRoute(); }
    	catch (Exception ex) {
    		try { instance.log.logException(Util.format("hasRoute Error from %0 (%1)", 
    				ex.getClass().getSimpleName(), ex.getMessage()), ex); }
    		catch (Exception other) { /* Oops -- Log file write failed!?! */ } 
    	} return false;
    }
    
    /**
     * currentSpeed is in km/h and is converted to mph when the summary is not metric, then
     * compared with a quarter of the profile's minimum speed; with a minimum of 20 the threshold
     * is 5, so 6 passes.
     */
    public boolean isFastEnough() {
        float speed = currentSpeed;
        if ( !instance.trackSummary.isMetric() ) speed /= 1.609F;
        return speed > ( settings.getSelected().minimumSpeed / 4f );
    }

    public boolean isSpeaking() {
        return notifier.isSpeaking();
    }

    public boolean isTracking() {
        return recording;
    }

    /**
     * The app has no compass, so a heading never comes from one.
     */
    public boolean isCompassRunning() {
        return false;
    }

    /**
     * Puts the service in the foreground with notification id 4321, whose tap reopens
     * MainActivity, then either resumes the last track or starts a new GPX file. reopen false
     * clears the last fix and track name, forcing a new track.
     */
    final void startTracking( boolean reopen ) {

        Intent result = new Intent( this, MainActivity.class);
        result.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP) ;
        PendingIntent pending = PendingIntent.getActivity( this, 0, result, 0 );
        // API 26 and later require a notification channel before a foreground notification can be
        // shown.
        if ( Build.VERSION.SDK_INT >= 26 ) {
            String CHANNEL_ID = "com.belsatec.biketracker";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Bike Tracker Background Service", NotificationManager.IMPORTANCE_NONE);

            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(channel);

            Notification.Builder notificationBuilder = new Notification.Builder(this, CHANNEL_ID);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setSmallIcon(R.drawable.common_icon_launcher);
            notificationBuilder.setContentTitle("Bike Tracker");
            notificationBuilder.setPriority(4);
            notificationBuilder.setCategory(Notification.CATEGORY_NAVIGATION);

            Notification notify = notificationBuilder.build();
            // A tap opens the main screen, as in the branch below.
            notify.contentIntent = pending;
            startForeground(4321, notify );
        }
        else {
            Notification.Builder builder = new Notification.Builder(this);
            builder.setContentIntent(pending);
            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(true);
            builder.setTicker("Bike Tracker is Recording");
            builder.setContentTitle("Bike Tracker");
            builder.setContentText("Recording a Track");
            builder.setSmallIcon(R.drawable.common_icon_launcher);
            Notification notify = builder.build();
            notify.flags |= Notification.FLAG_NO_CLEAR;

            startForeground(4321, notify);
        }
        if ( !reopen ) {
            // Reset last fix data
            lastLat = 0;
            lastLon = 0;
            segmentLat = 0;
            segmentLon = 0;
            lastTrackName = "";
        }

        recording = true;
        // After the reset above, this branch can run only when reopen is true and a track name is
        // still held.
        if (lastTrackName != null && lastTrackName.length() > 0) {
            // Continue previous track
            announce( "Restarting Previous Track", 0 );
            trackName = lastTrackName;
            gpxWriter.resumeTrack( trackName + ".gpx" , gpxData );
            // Initialize statistics
            trackSummary.startNow(settings.getSelected());
            beginSummary();

        } else {
            Date dateNow = new Date();
            String trackStart = PreferenceManager.getDefaultSharedPreferences(
                    getApplicationContext()).getString( "textStartPhrase", "" );
            // An empty phrase or one wrapped in square brackets falls back to the default wording.
            if ( (trackStart.length() == 0) || (trackStart.startsWith("[") && trackStart.endsWith("]")) )
                trackStart = "Start Tracking";
            announce( trackStart, 0 );

            // Start a new track
            trackName = DateFormat.format("dd-MMM-yyyy' at 'kk.mm", dateNow).toString();
            gpxWriter.startTrack(trackName + ".gpx");
            if ( AboutActivity.aboutActive ) {
            }
        }

        // Reloads the route manager's preferences and lets every priority be announced again.
        announcer.loadPreferences();
        notifier.setMinPriority( 0 );
    }

    /**
     * Also runs when nothing is recording: the timer is cancelled, location updates are removed
     * and summaries reset in every case. Called from onDestroy and from a "Tracking" false extra.
     */
    private void stopTracking() {
        // Closes the current track, writes its summary and stops location updates
        try {
            if ( gpsTimer != null ) {
                gpsTimer.cancel();
                gpsTimer = null;
            }

            if ( recording ) {
                // Closes the GPX file first, then writes the .sum file with the tweak factor,
                // accuracy histogram, distance and times.
                gpxWriter.endTrack();
                if ( AboutActivity.aboutActive ) {
                }

                SummaryWriter summary = new SummaryWriter();
                summary.writeSummary(trackName + ".sum", trackSummary.startTime, tweakFactor,
                        accuracyCounts, trackSummary.totalDistance,
                        trackSummary.getElapsedMillis(), trackSummary.movingTime);

                String trackEnd = PreferenceManager.getDefaultSharedPreferences(
                        getApplicationContext()).getString("textEndPhrase", "");
                if ((trackEnd.length() == 0) || (trackEnd.startsWith("[") && trackEnd.endsWith("]")))
                    trackEnd = "Tracking Terminated";
                announce(trackEnd, 0);
                // Only the first special profile receives the final summary.
                if (specialSettings.size() > 0) {
                    specialSettings.getProfile(0).details.updateAlerts( trackSummary, 2, false, 1, false);
                }

                // Disable tracking mode
                recording = false;
                routePath = new PolylineOptions();
                summaryPath = new PolylineOptions();
            }
        } catch (Exception ex) {
            // An error here is shown to the user but does not stop the cleanup below.
            Util.showMessage("Error Closing Track: " + ex.getMessage(), "Error", this);
        }

        // Clearing the manager matters because onStartCommand reports locationManager != null as
        // whether GPS is running.
        if (locationManager != null) {
            locationManager.removeUpdates( locationListener );
            locationManager = null;
        }

        trackSummary.reset();
        subSummary.reset();
        stopForeground(true);
        announcer.loadPreferences();
        notifier.setMinPriority( 0 );
    }

    /**
     * Anchors the track summary at the previous fix time and clears the route metrics and the
     * saved tracker state.
     */
    private void beginSummary() {
        // Starts the summary statistics and the route tracking
        settings.getSelected().details.resetMetrics();
        trackSummary.startWith( lastFixTime, settings.getSelected() );
        stateStore.resetState();
    }

    @Override
    public void onCreate() {
        // Set first so getInstance works for the rest of the setup and for the activity notified
        // below.
        instance = this;
        quietGate = new QuietAppsManager( this );
        notifier = new VoiceAnnouncer(this, "BikeTracker");
        // Set location listener
        locationListener = new ServiceLocationListener( this );
        super.onCreate();
        settings = new ProfileList();
        settings.loadProfiles(getApplicationContext());
        specialSettings = new ProfileList( "SpecialProfiles" );
        specialSettings.loadProfiles(getApplicationContext());
        try {
            // Fails harmlessly when no MainActivity is running.
            MainActivity.getInstance().onServiceCreated();
        } catch (Exception ex) { /* Ignore */ }

        stateStore = new TrackerStateStore( this );
        announcer = new RouteManager();
        // Starts the remote user request with this service as listener; replies come back through
        // onRequestParsed and onRequestFinished.
        new RwgUserTask(this).execute();

        // Open log file only if preference is set
        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext() );
        // The log file opens only when the "checkLog" preference is on.
        if ( mySharedPreferences.getBoolean( "checkLog", false ) ) {
            Date dateNow = new Date();
            String timeStamp = DateFormat.format("dd-MMM-yyyy' at 'kk.mm", dateNow).toString();
            log.startLog(timeStamp + ".log");
            log.writeLine( "Starting Log" );
        }
        trackSummary.pulse(settings.getSelected());
        subSummary.pulse(settings.getSelected());
    }

    @Override
    public void onDestroy() {
        Util.log( "<<<<<<<<<<<< Destroy Tracker Service" );
        // Stops tracking before instance is cleared so the cleanup can still reach the service.
        stopTracking();
        notifier.shutdown();

        instance = null;
        super.onDestroy();
    }

    /**
     * A "user" reply stores the auth token and user id in SharedState; a "route" reply loads the
     * route; other keys are ignored and errors are logged.
     */
    @Override
    public void onRequestParsed( JSONObject response, RwgUserTask task,
                                 String key, NamedItem request ) {
        try {
            // The login reply keeps the token and user id for the later route requests.
            if ( key.equals( "user" ) ) {
                JSONObject user = response.getJSONObject( "user" );
                SharedState.authToken = user.getString( "auth_token" );
                SharedState.userId = user.getInt( "id" );
            }
            else if ( key.equals( "route" ) )
                announcer.loadRouteJson( response );
        } catch ( Exception ex ) {
            log.logException( Util.format( "onRequestParsed Error from %0 (%1)",
                    ex.getClass().getSimpleName(), ex.getMessage() ), ex );
        }
    }

    /**
     * Failures are only logged; nothing is retried.
     */
    @Override
    public void onRequestFinished( RwgUserTask task, String response,
                                   boolean hostUnresolved, String rootKey ) {
        // Request failed
        Util.log( "Failure: %0", response );
    }

    /**
     * Each extra is handled independently in a fixed order, so one intent can carry several
     * commands; "Tracking" is acted on before "GPS". START_STICKY asks Android to restart the
     * service, possibly with a null intent, which is skipped.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Util.log( "onStartCommand" );
        if ( intent != null) {
            try {
                if (intent.hasExtra("Speaking")) {
                    speakEnabled = intent.getBooleanExtra("Speaking", true);
                }
                if (intent.hasExtra("Tweak")) {
                    tweakFactor = intent.getFloatExtra("Tweak", 1.000F);
                }
                if (intent.hasExtra("Init")) {
                    Util.log( "Contains Init" );
                    try { MainActivity.getInstance().restoreState( recording, locationManager != null,
                            routePath, summaryPath ); }
                    catch ( Exception ex ) { /* Probably not running */ }
                }
                if (intent.hasExtra("Tracking")) {
                    if (intent.getBooleanExtra("Tracking", false)) {
                        // Both summaries get the route length before the track starts.
                        trackSummary.reading = subSummary.reading =
                                announcer.getRouteLengthKm();
                        startTracking( false );
                    }
                    else {
                        stopTracking();
                    }
                }

                if (intent.hasExtra("GPS")) {
                    startLocationUpdates();
                }
                // true starts a fresh secondary summary; false drops it so the main summary is
                // announced again.
                if (intent.hasExtra("SubSummary")) {
                    if ( intent.getBooleanExtra( "SubSummary", false ) ) {
                        // Start new summary for routing
                        subSummary.startNow(settings.getSelected());
                        announce( "Begin new summary", 0 );
                    }
                    else {
                        // Stop new summary and continue last
                        subSummary.reset();
                        trackSummary.pulse(settings.getSelected());
                        announce( "Return to normal summary", 0 );
                    }
                }
                // Announces the secondary summary when one is running, otherwise the main one.
                if (intent.hasExtra("SaySummary")) {
                    // Read summary of current track
                    if ( subSummary.isStarted() )
                        settings.applyProfile( subSummary, 2, false, settings.getSelected().doubleTapPass );
                    else
                        settings.applyProfile(trackSummary, 2, false, settings.getSelected().doubleTapPass);
                }
                // The offset goes to both summaries when the secondary one is running; the display
                // shows total distance plus offset.
                if (intent.hasExtra("Offset")) {
                    // Adjust mileage or kilometrage offset
                    trackSummary.offset += intent.getFloatExtra("Offset", 0f);
                    if ( subSummary.isStarted() )
                        subSummary.offset += intent.getFloatExtra("Offset", 0f);
                    try {
                        MainActivity.getInstance().updateDistance( trackSummary.totalDistance + trackSummary.offset );
                    } catch ( Exception ex ) { /* Ignore */ }
                }
                // Starts the summary now instead of waiting for the first fast fix, and only if it
                // has not started yet.
                if (intent.hasExtra("ForceStart")) {
                    // Start summary immediately
                    if (!trackSummary.isStarted()) {
                        trackSummary.startNow(settings.getSelected());
                        beginSummary();
                    }
                }
                // Needs a running MainActivity; without one the exception skips the rest and is
                // logged below.
                if (intent.hasExtra("Restart")) {
                    MainActivity.getInstance().resetDisplay( true, false );
                    stateStore.restoreState();
                    PathStatsTask.trimToTrackSegment(lastTrackName);
                    PathStatsTask statsTask = new PathStatsTask(lastTrackName, true);
                    statsTask.setListener(new RouteChangeListener(this));
                    statsTask.execute();
                }
            } catch (Exception ex) {
                try {
                    instance.log.logException(Util.format("onStartCommand Error from %0 (%1)", 
                    		ex.getClass().getSimpleName(), ex.getMessage()), ex);
                }
                catch (Exception other) { /* Oops -- Log file write failed!?! */ } 
            }
        }

        return START_STICKY;
    }

    public void setSpeakEnabled(boolean speakLive) {
        forceSpeak = speakLive;
    }

    public void updateNotification( int minPriority ) {
        notifier.setMinPriority(minPriority);
    }

    /**
     * Speaks only when speech is on and QuietAppsManager does not report the foreground app as
     * quiet.
     */
    public void announce( String phrase, int priority ) {
        if ( (speakEnabled || forceSpeak) && (!quietGate.isTopAppQuiet(this)) )
            notifier.enqueue( phrase, priority );
    }

    public void updateNetworkState() {
        ConnectivityManager connManager = (ConnectivityManager) MainActivity.getInstance().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();
        // online counts connecting as well as connected; onWifi checks only the network type.
        online = (netInfo != null) && (netInfo.isConnectedOrConnecting());
        onWifi = (netInfo != null) && (netInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    /**
     * Handles one location fix: restarts the lost-GPS timer, then, for accurate fixes while
     * recording, updates distance, speed, summaries, the GPX file and the map, and finally
     * refreshes the main screen.
     */
    public void onLocation( Location loc ) {
        try {
            // Make sure we receive fixes on schedule
            if (gpsLost) {
                // Whole seconds since the last fix, rounded down.
                long sinceFix = (System.currentTimeMillis() - lastFixMillis) / 1000;
                if ( settings.getSelected().speakLostGps )
            		announce( Util.format( "GPS fix regained after %0 seconds", sinceFix ), 0);
            }
            lastFixMillis = System.currentTimeMillis();

            if ( gpsTimer != null ) {
                gpsTimer.cancel();
                gpsTimer = null;
            }
            // The timer is replaced on every fix, so it finishes only when no fix arrives for four
            // seconds.
            gpsTimer = new GpsLostTimer( this, 4 * 1000, 4 * 1000 ); // Alert if no fix arrives within four seconds
            gpsTimer.start();
            gpsLost = false;

            Date dateNow = new Date();
            // Rounds to the nearest metre: 3.4 becomes 3, 3.5 becomes 4.
            int accuracy = (int) (loc.getAccuracy() + 0.5F);
            // Only accept fixes with an accuracy better than 50 metres
            if ((accuracy < 50) && recording)
            {
                // Milliseconds since the previous fix of any accuracy; 0 on the first fix.
                long sourceTime = lastFixTime > 0 ? dateNow.getTime() - lastFixTime : 0;
                // Clamps to 1..7 for the histogram: 0 counts as 1 and anything from 7 to 49 lands
                // in the last slot.
                if (accuracy < 1)
                    accuracy = 1;
                if (accuracy > 7)
                    accuracy = 7;
                // Update stats for accepted point
                accuracyCounts[accuracy - 1] += 1;
                pointCount++;

                // Calculate local distance increment and speed
                float distance;
                if (lastLat != 0 || lastLon != 0) {
                    float[] results = new float[1];
                    Location.distanceBetween( lastLat, lastLon,
                                     loc.getLatitude(), loc.getLongitude(), results);
                    // Raw metres scaled by the tweak factor: 100 m at 1.004 counts as 100.4 m.
                    distance = results[0] * tweakFactor;
                } else {
                    distance = 0;
                }
                lastLat = loc.getLatitude();
                lastLon = loc.getLongitude();

                // Metres per second times 3.6 gives km/h: 10 m over 2000 ms is 5 m/s, or 18 km/h.
                currentSpeed = ( distance / ((float) sourceTime / 1000f) ) * 3.6F;
                if ( isFastEnough() ) {
                    // After a slow stretch the distance spans from the last fast position, so slow
                    // metres count in the segment.
                    if (segmentPending && (segmentLat != 0) && (segmentLon != 0)) {
                        float[] results = new float[1];
                        Location.distanceBetween(segmentLat, segmentLon,
                                loc.getLatitude(), loc.getLongitude(), results);
                        distance = results[0] * tweakFactor;
                    }
                    // Send new samples to detailed speed summary
                    if (!trackSummary.isStarted())
                        beginSummary();
                    trackSummary.addSpeedSample(distance, sourceTime, currentSpeed);
                    trackSummary.addSegment(distance, sourceTime, loc.getAccuracy());
                    subSummary.addSpeedSample(distance, sourceTime, currentSpeed);
                    subSummary.addSegment(distance, sourceTime, loc.getAccuracy());
                    segmentLat = lastLat;
                    segmentLon = lastLon;
                    segmentPending = false;
                    announcer.onLocationUpdate(loc, currentSpeed, distance);
                } else {
                    // Send low speed samples only to avg speed calculator: Too slow to measure lap segments!
                    trackSummary.addSpeedSample(distance, sourceTime, currentSpeed);
                    subSummary.addSpeedSample(distance, sourceTime, currentSpeed);
                    announcer.onLocationUpdate(loc, 0.0, 0.0F);
                    segmentPending = true;
                }

                // Record the track only if summary has actually started
                if (trackSummary.isStarted()) {
                    stateStore.saveState(loc);

                    gpxWriter.formatPoint(loc, true);
                    LatLng newPoint = new LatLng(loc.getLatitude(), loc.getLongitude());
                    routePath.add(newPoint);

                    // With a secondary summary running, its laps are spoken; main-summary laps
                    // still mark summaryPath but are not announced.
                    if (subSummary.isStarted()) {
                        // Say changes to the secondary summary
                        if (subSummary.checkLap(settings.getSelected()))
                            settings.applyProfile(subSummary, 2, true, 0);

                        if (trackSummary.checkLap(settings.getSelected())) {
                            summaryPath.add(new LatLng(loc.getLatitude(), loc.getLongitude()));
                        }
                    } else {
                        // Say changes to the master summary
                        if (trackSummary.checkLap(settings.getSelected())) {
                            settings.applyProfile(trackSummary, 2, true, 0);
                            summaryPath.add(new LatLng(loc.getLatitude(), loc.getLongitude()));
                        }
                    }

                    // Update map viewer
                    MapActivity map = MapActivity.getInstance();
                    if (map != null) {
                        map.addRouteOverlay(routePath);
                    }
                }
            }
            // Updated for every fix, even rejected ones, so the next time delta is measured from
            // this fix.
            lastFixTime = dateNow.getTime();
            // Throws when MainActivity is not running; the catch below logs it.
            MainActivity.getInstance().updateStatus(trackSummary.totalDistance + trackSummary.offset, pointCount, accuracyCounts,
                    (int) (loc.getAccuracy() + 0.5F), trackSummary.getElapsedMillis(), trackSummary.movingTime,
                    (int) (loc.getAltitude() + 0.5), routePath, summaryPath);
        } catch ( Exception ex ) {
            try {
                instance.log.logException( Util.format("onHandleLocation Error from %0 (%1)",
                ex.getClass().getSimpleName(), ex.getMessage()), ex );
            }
            catch ( Exception other ) { }
        }
    }
}
