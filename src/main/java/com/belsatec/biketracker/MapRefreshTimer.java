/*
 * Countdown timer whose work is all done on finish: it marks the map activity's status view active
 * and shows a level derived from the activity's accuracy level. It then either recenters the map
 * on the current location or moves to the target held by MainActivity.
 */
package com.belsatec.biketracker;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;

class MapRefreshTimer extends CountDownTimer
{
    final MapActivity activity;

    MapRefreshTimer(MapActivity activity, long startTime, long interval)
    {
        super(startTime, interval);

        this.activity = activity;
    }

    public void onTick(long millisUntilFinished)
    {
    }

    @SuppressLint("MissingPermission")
    public void onFinish()
    {
        activity.statusView.setActive(true);

        // Accuracy 0, 1, 2, 3 show as levels 1, 2, 4, 3; any other value leaves the shown level
        // unchanged.
        switch (activity.accuracyLevel)
        {
            case 0:
            {
                activity.statusView.setLevel(1);
                break;
            }
            case 1:
            {
                activity.statusView.setLevel(2);
                break;
            }
            case 2:
            {
                activity.statusView.setLevel(4);
                break;
            }
            case 3:
            {
                activity.statusView.setLevel(3);
                break;
            }
        }

        // When resuming, the map goes to the stored target; otherwise it recenters only if no
        // refresh is in progress.
        if (!activity.resumeDisplay)
        {
            if (!activity.refreshing)
            {
                MapActivity.centerOnLocation(activity, true);
            }
        }
        else
        {
            activity.moveTo(MainActivity.getInstance().targetLat, MainActivity.getInstance().targetLon);
        }
    }
}
