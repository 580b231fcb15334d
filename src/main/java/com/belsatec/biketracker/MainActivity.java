package com.belsatec.biketracker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.base.core.util.Util;

/**
 * The app's start and main screen. It starts TrackerService, shows the ride values the service
 * reports and opens the other screens. The static instance is kept while the service runs,
 * because the service and the route engine reach it without a check.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    private static MainActivity instance = null;

    /**
     * The data folders under AppPaths.trackerDir. Each ends with a separator, so file names are
     * appended directly.
     */
    public String gpxFolder = AppPaths.trackerDir + "gpx/";
    public String kmlFolder = AppPaths.trackerDir + "kml/";
    public String sumFolder = AppPaths.trackerDir + "sum/";
    public String rwgFolder = AppPaths.trackerDir + "rwg/";
    public String tcxFolder = AppPaths.trackerDir + "tcx/";

    /** The track MapActivity draws; viewMap makes a fresh one, as a task runs only once. */
    public PathStatsTask routeData = null;
    public ProgressOverlay busyIndicator = new ProgressOverlay(this);
    public ProgressOverlay activityIndicator = new ProgressOverlay(this);
    /** Fed by MainTouchListener; a double tap asks for the spoken summary. */
    public GestureDetector touchHandler = null;
    public double targetLat = 0;
    public double targetLon = 0;

    private boolean tracking = false;
    /** The track picked in the track list, shown on the map while not recording. */
    private String mapTrack = null;

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Starts or stops recording. A start also turns on GPS and speech.
     */
    static void handleClick(MainActivity activity) {
        Intent intent = new Intent(activity, TrackerService.class);
        if (!activity.tracking) {
            intent.putExtra("GPS", true);
            intent.putExtra("Speaking", true);
        }
        intent.putExtra("Tracking", !activity.tracking);
        activity.startService(intent);
        activity.mapTrack = null;
        activity.updateControls(false, !activity.tracking);
    }

    /** Asks before the summary is started at once. */
    static void forceStart(MainActivity activity) {
        AlertDialog dialog = Util.showMessageBox("Start the summary now?", "Force Start", activity, true,
                "Start", null, "Cancel", null, "", null);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ForceStartDialogListener(activity, dialog));
    }

    /** Lists the profiles; a tap selects one. */
    static void showProfileDialog(MainActivity activity) {
        ProfileList settings = TrackerService.getInstance().settings;
        String[] names = new String[settings.size()];
        for (int c = 0; c < names.length; c++) {
            names[c] = settings.getProfile(c).name;
        }
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Profile").setView(list)
                .setPositiveButton("OK", null).setNegativeButton("Cancel", null).show();
        list.setOnItemClickListener(new ProfileItemClickListener(activity, dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DismissAndShowListener(activity, dialog));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new DialogCancelListener(activity, dialog));
    }

    /**
     * Opens the map on the track being recorded, or else on the picked or the last track.
     */
    static void viewMap(MainActivity activity) {
        TrackerService service = TrackerService.getInstance();
        Intent intent = new Intent(activity, MapActivity.class);
        if (activity.tracking) {
            intent.putExtra("Tracking", true);
        }
        activity.routeData = new PathStatsTask(activity.tracking || activity.mapTrack == null
                ? service.trackName : activity.mapTrack, false);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first: the service reaches this instance from its own onCreate.
        instance = this;
        super.onCreate(savedInstanceState);
        AppPaths.context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        TweaksPreferenceFragment.applyDefaults(prefs, editor, false);
        editor.commit();
        copyCredentials();
        touchHandler = new GestureDetector(this, new TapGestureListener());

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new MainFragment())
                    .commit();
        }

        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            createFolders();
        } else {
            AlertDialog dialog = Util.showMessageBox("Bike Tracker keeps its tracks and routes in " + AppPaths.trackerDir,
                    "Storage", this, false, "OK", null, "", null, "", null);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new StoragePermissionClickListener(this, dialog));
        }

        // Init makes the service call restoreState. GPS restarts the ride's totals, so a screen
        // opened during a recording leaves it out.
        Intent intent = new Intent(this, TrackerService.class);
        intent.putExtra("Init", true);
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (TrackerService.getInstance() == null || !TrackerService.getInstance().isTracking()) {
                intent.putExtra("GPS", true);
            }
        } else {
            AlertDialog dialog = Util.showMessageBox("Bike Tracker records your rides from GPS.",
                    "Location", this, false, "OK", null, "", null, "", null);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new LocationPermissionClickListener(this, dialog));
        }
        startService(intent);
    }

    /** The views exist once the fragment has been added, which is after onCreate. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        findViewById(R.id.panelDisplay).setOnTouchListener(new MainTouchListener(this));
        findViewById(R.id.buttonStart).setOnClickListener(new StartClickListener(this));
        findViewById(R.id.buttonForce).setOnClickListener(new ForceStartClickListener(this));
        findViewById(R.id.buttonMinus).setOnClickListener(new OffsetDownClickListener(this));
        findViewById(R.id.buttonPlus).setOnClickListener(new OffsetUpClickListener(this));
        findViewById(R.id.buttonLost).setOnClickListener(new LostClickListener(this));
        findViewById(R.id.buttonProfile).setOnClickListener(new ProfileClickListener(this));
        findViewById(R.id.buttonMap).setOnClickListener(new MapClickListener(this));
        for (int id : new int[] {R.id.buttonResume, R.id.buttonSettings, R.id.buttonTracks, R.id.buttonTcx,
                R.id.buttonCached, R.id.buttonRwg, R.id.buttonHelp, R.id.buttonAbout, R.id.buttonExit}) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        HashMap<String, String> params = new HashMap<String, String>();
        AlertDialog dialog;
        switch (view.getId()) {
            case R.id.buttonResume:
                dialog = Util.showMessageBox("Continue the previous track?", "Resume", this, true,
                        "Resume", null, "Cancel", null, "", null);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new RestartDialogListener(this, dialog));
                break;
            case R.id.buttonSettings:
                launchActivity(PreferencesActivity.class, 1, params);
                break;
            case R.id.buttonTracks:
                openFiles(sumFolder, "sum");
                break;
            case R.id.buttonTcx:
                openFiles(tcxFolder, "tcx");
                break;
            case R.id.buttonCached:
                openFiles(rwgFolder, "rwg");
                break;
            case R.id.buttonRwg:
                launchActivity(RWGRoutesActivity.class, 1, params);
                break;
            case R.id.buttonHelp:
                dialog = Util.showMessageBox("Read about RideWithGPS routes, or open the guide.", "Help", this, true,
                        "RideWithGPS", null, "Guide", null, "Close", null);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new RideWithGpsHelpListener(this, dialog));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new HelpLinkClickListener(this, dialog));
                break;
            case R.id.buttonAbout:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.buttonExit:
                Util.showMessageBox("Exit Bike Tracker?", "Exit", this, true,
                        "Exit", new MainExitListener(this), "Cancel", null, "", null);
                break;
        }
    }

    /** Opens the file list on a folder; tracks are kept in one folder, routes may have sub-folders. */
    private void openFiles(String root, String extension) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("root", root);
        params.put("extension", extension);
        launchActivity(FileListActivity.class, 1, params);
    }

    /** Starts the activity for a result, with each entry as a String extra. */
    public void launchActivity(Class<?> activityClass, int requestCode, HashMap<String, String> params) {
        Intent intent = new Intent(this, activityClass);
        for (Map.Entry<String, String> param : params.entrySet()) {
            intent.putExtra(param.getKey(), param.getValue());
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * Settings return "RWG" when the RideWithGPS account changed, RWGRoutesActivity a route "id",
     * and FileListActivity a file "name" with its "extension".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Settings may have set another profile current.
        refreshView();
        if (data == null) {
            return;
        }
        TrackerService service = TrackerService.getInstance();
        if (data.getBooleanExtra("RWG", false)) {
            copyCredentials();
            new RwgUserTask(service).execute();
        } else if (resultCode == RESULT_OK && data.hasExtra("id")) {
            new RwgUserTask(service, "routes/" + data.getIntExtra("id", 0) + ".json", "route").execute();
        } else if (resultCode == RESULT_OK && data.hasExtra("name")) {
            String name = data.getStringExtra("name");
            String extension = data.getStringExtra("extension");
            if (extension.equals("tcx")) {
                service.announcer.setRoute(name, "");
            } else if (extension.equals("rwg")) {
                // The .rwg file holds the distance on its first line and the route JSON on the second.
                try {
                    BufferedReader reader = new BufferedReader(new FileReader(rwgFolder + name + ".rwg"));
                    reader.readLine();
                    service.announcer.setRoute(name, reader.readLine());
                    reader.close();
                } catch (IOException ex) {
                    Util.showMessage("Unable to Read " + name, "Route", this);
                }
            } else {
                activityIndicator.reset(true);
                new TrackKmlExporter(name).execute();
                mapTrack = name;
                viewMap(this);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (requestCode == 1) {
            createFolders();
        } else if (requestCode == 2) {
            Intent intent = new Intent(this, TrackerService.class);
            intent.putExtra("GPS", true);
            startService(intent);
            if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog dialog = Util.showMessageBox("Allow location all the time, so a ride is recorded with the screen off.",
                        "Background Location", this, false, "OK", null, "", null, "", null);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new BackgroundLocationClickListener(this, dialog));
            }
        }
    }

    /** RwgUserTask logs in with the RideWithGPS email and password it finds in SharedState. */
    private void copyCredentials() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedState.email = prefs.getString("textRWGEmail", "");
        SharedState.password = prefs.getString("textRWGPassword", "");
    }

    /** Creates the data folders and installs the help pages shipped in the assets. */
    private void createFolders() {
        for (String folder : new String[] {gpxFolder, kmlFolder, sumFolder, rwgFolder, tcxFolder}) {
            new File(folder).mkdirs();
        }
        try {
            for (String page : getAssets().list("")) {
                if (page.endsWith(".htm")) {
                    InputStream in = getAssets().open(page);
                    Files.copy(in, Paths.get(AppPaths.trackerDir + page), StandardCopyOption.REPLACE_EXISTING);
                    in.close();
                }
            }
        } catch (IOException ex) {
            Util.log("Help pages: %0", ex.getMessage());
        }
    }

    /** Puts the text into the main screen's TextView with that id. */
    private void show(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    /** Called from TrackerService.onCreate once the profiles are loaded. */
    public void onServiceCreated() {
        refreshView();
    }

    /**
     * Brings the screen in line with the service (the "Init" extra). Resuming the previous track
     * is offered while not recording and the last fix is recent.
     */
    public void restoreState(boolean recording, boolean gpsOn, PolylineOptions routePath, PolylineOptions summaryPath) {
        updateControls(!recording && TrackerService.getInstance().stateStore.hasRecentFix(), recording);
        refreshView();
    }

    /** Shows the distance in metres as kilometres or miles. */
    public void updateDistance(float distance) {
        if (TrackerService.getInstance().trackSummary.isMetric()) {
            show(R.id.textDistance, Util.formatDecimals("%0 km", 2, distance / 1000f));
        } else {
            show(R.id.textDistance, Util.formatDecimals("%0 miles", 2, distance / 1609.344f));
        }
    }

    /** With clear set, the ride values are zeroed; recording sets the start/stop button. */
    public void resetDisplay(boolean clear, boolean recording) {
        if (clear) {
            updateStatus(0f, 0, new int[7], 0, 0, 0, 0, null, null);
        }
        updateControls(false, recording);
    }

    /** Shows the values of the latest fix. */
    public void updateStatus(float distance, int points, int[] accuracyCounts, int accuracy, long elapsedMs,
                             long movingMs, int altitude, PolylineOptions routePath, PolylineOptions summaryPath) {
        updateDistance(distance);
        show(R.id.textPoints, Util.format("Points: %0", points));
        show(R.id.textAccuracyCounts, "Accuracy 1-7 m: " + Arrays.toString(accuracyCounts));
        show(R.id.textAccuracy, Util.format("Accuracy: %0 m", accuracy));
        show(R.id.textElapsed, "Elapsed: " + DateUtils.formatElapsedTime(elapsedMs / 1000));
        show(R.id.textMoving, "Moving: " + DateUtils.formatElapsedTime(movingMs / 1000));
        show(R.id.textAltitude, Util.format("Altitude: %0 m", altitude));
    }

    /** offerRestart shows the Resume button; recording sets the start/stop button. */
    public void updateControls(boolean offerRestart, boolean recording) {
        tracking = recording;
        ((Button) findViewById(R.id.buttonStart)).setText(recording ? "Stop" : "Start");
        findViewById(R.id.buttonResume).setVisibility(offerRestart ? View.VISIBLE : View.GONE);
    }

    public boolean isTracking() {
        return tracking;
    }

    /** Shows the current profile and the distance in its units. */
    public void refreshView() {
        TrackerService service = TrackerService.getInstance();
        show(R.id.textProfile, "Profile: " + service.settings.getSelectedName());
        updateDistance(service.trackSummary.totalDistance + service.trackSummary.offset);
    }

    /** The profile chooser changes nothing until a profile is tapped, so there is nothing to undo. */
    public void handleDialogCancel() {
    }

    public void handleDialogConfirm() {
        refreshView();
    }
}
