package com.belsatec.biketracker;

import android.view.View;

class TrackingStopClickListener implements View.OnClickListener {

    final MainActivity activity;

    TrackingStopClickListener(MainActivity act) {
        activity = act;
    }

    @Override
    public void onClick(View view) {
        MainActivity.showProfileDialog(activity);
    }
}
