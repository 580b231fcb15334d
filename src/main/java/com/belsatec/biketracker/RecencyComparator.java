/*
 * Orders usage statistics by last-used time, newest first; e.g. times 500 and 300 compare as -1,
 * so the entry used at 500 sorts ahead.
 */
package com.belsatec.biketracker;

import android.app.usage.UsageStats;

import java.util.Comparator;

class RecencyComparator implements Comparator {

    RecencyComparator(QuietAppsManager manager) {
    }

    @Override
    public int compare(Object o1, Object o2) {
        UsageStats stat1 = (UsageStats)o1;
        UsageStats stat2 = (UsageStats)o2;
        long recency1 = stat1.getLastTimeUsed();
        long recency2 = stat2.getLastTimeUsed();
        // Explicit comparisons avoid the overflow that subtracting two longs and casting to int
        // could cause.
        if (recency1 > recency2) {
            return -1;
        } else if (recency1 == recency2) {
            return 0;
        } else {
            return 1;
        }
    }

}
