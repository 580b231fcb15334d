/*
 * Each click opens MainActivity's profile dialog for the stored activity; the clicked view is
 * ignored.
 */
package com.belsatec.biketracker;

import android.view.View;

class TrackingToggleClickListener implements View.OnClickListener {

    final MainActivity activity;

    TrackingToggleClickListener (MainActivity act) {
        activity = act;
    }

    @Override
    public void onClick (View view) {
        MainActivity.showProfileDialog(activity);
    }
}
