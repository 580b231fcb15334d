/*
 * Holds shared static storage paths. trackerDir is the BikeTracker folder under the external
 * storage data directory, and it ends with a slash so file names can be appended directly.
 */
package com.belsatec.biketracker;

import android.content.Context;
import android.os.Environment;

public class AppPaths {
    public static String dataDir =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/data";
    public static String trackerDir = AppPaths.dataDir + "/BikeTracker/";

    public static Context context = null;
}
