package com.belsatec.biketracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as a user does and hands what it sends to TrackerService on to the service, as
 * Android would. One test at a time uses it.
 */
class App {
    static ActivityController<MainActivity> main;
    static ServiceController<TrackerService> service;

    /** Grants storage and location, keeps the RideWithGPS login on this machine, launches MainActivity and creates the service it starts. */
    static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The service logs in to RideWithGPS as it starts: a closed loopback port, unless the test started the stand-in.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        if (!prefs.contains("textRWGServer")) prefs.edit().putString("textRWGServer", "http://127.0.0.1:9/").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        service = Robolectric.buildService(TrackerService.class).create();
        deliver();
        return main.get();
    }

    /** Passes every intent started for TrackerService since the last call to its onStartCommand. */
    static void deliver() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(TrackerService.class.getName())) {
                service.get().onStartCommand(intent, 0, 0);
            }
        }
        idle();
    }

    /** Runs what is posted to the main thread. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to five seconds for work on other threads (tasks, the loopback server), running the main thread meanwhile. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * Hands the route list's answer to the main screen and waits until the load ends on the main
     * thread, which restarts route guidance: the points are there before that end.
     */
    static void receiveRoute(MainActivity main, Intent list, int resultCode, Intent result) throws InterruptedException {
        boolean[] loaded = {false};
        TrackerService.getInstance().announcer.setListener(done -> loaded[0] = true);
        shadowOf(main).receiveResult(list, resultCode, result);
        waitFor(() -> loaded[0]);
    }

    /** Moves the clock on and feeds one GPS fix with the given accuracy in metres. */
    static void fix(double lat, double lon, float accuracy, long afterMillis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(afterMillis));
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setAccuracy(accuracy);
        loc.setTime(System.currentTimeMillis());
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).simulateLocation(loc);
        idle();
    }

    /** Everything the service's TextToSpeech has been asked to say. */
    static List<String> spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return tts == null ? new ArrayList<String>() : shadowOf(tts).getSpokenTextList();
    }

    /** Stops the service and the screen, so the next test starts clean. */
    static void close() {
        if (service != null) service.destroy();
        if (main != null) main.pause().stop().destroy();
        service = null;
        main = null;
    }
}
