/*
 * Keeps a set of package names marked quiet, loaded from default preferences in the constructor,
 * changed by add and remove, and written back only by save. isTopAppQuiet finds the most recently
 * used package from usage statistics and checks it against the set; needsUsageAccess tells whether
 * usage-stats access is still missing. The newest instance is held in a static field for
 * getInstance.
 */
package com.belsatec.biketracker;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Keeps the set of quiet applications, persisted in the default preferences.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class QuietAppsManager {

    /**
     * Used as a set: keys are package names and every value put is Boolean.TRUE, so only key
     * presence matters.
     */
    private HashMap quietApps = new HashMap();
    private Context context = null;
    /**
     * Replaced by each constructor call, so getInstance returns the last manager built, or null
     * before any.
     */
    private static QuietAppsManager instance = null;

    public QuietAppsManager(Context current) {
        instance = this;
        this.context = current;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(current);
        // save writes this same key string; changing one without the other loses the stored set.
        Set<String> names = prefs.getStringSet("quiteApps", null);
        if (names != null) {
            Iterator iter = names.iterator();
            while (iter.hasNext()) {
                quietApps.put((String) iter.next(), Boolean.TRUE);
            }
        }
    }

    static QuietAppsManager getInstance() {
        return instance;
    }

    public void add(String packageName) {
        this.quietApps.put(packageName, Boolean.TRUE);
    }

    public boolean isQuiet(String packageName) {
        return this.quietApps.containsKey(packageName);
    }

    public boolean isTopAppQuiet(Context context) {
        long endTime = System.currentTimeMillis();
        // Looks back 1000 seconds (1000 * 1000 ms, about 16.7 minutes); an app not used in that
        // window can't be found as the top app.
        long beginTime = endTime - 1000 * 1000;
        UsageStatsManager usageManager = (UsageStatsManager) this.context.getSystemService(Context.USAGE_STATS_SERVICE);
        List stats = usageManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, beginTime, endTime);
        String topApp = "";
        if (stats != null && stats.size() != 0) {
            // RecencyComparator sorts newest first, so index 0 holds the package used most
            // recently.
            Collections.sort(stats, new RecencyComparator(this));
            topApp = ((UsageStats) stats.get(0)).getPackageName();
        }
        return this.quietApps.containsKey(topApp);
    }
   
    /** Returns false only when usage stats access is granted, true otherwise */
    public boolean needsUsageAccess(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsMan = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // checkOpNoThrow returns a mode instead of throwing; any mode other than MODE_ALLOWED
            // counts as needing access, as does failing to look up this app's own package.
            int status = appOpsMan.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, info.uid, info.packageName);
            if (status == AppOpsManager.MODE_ALLOWED) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
        }
        return true;
    }
    
    public void remove(String packageName) {
        this.quietApps.remove(packageName);
    }

    public void save(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Stores the map's keys as the string set; commit writes synchronously before returning.
        prefs.edit().putStringSet("quiteApps", this.quietApps.keySet()).commit();
    }
}
