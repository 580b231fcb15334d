/*
 * Opens the profile dialog for the held activity each time the attached view is clicked.
 */
package com.belsatec.biketracker;

import android.view.View;

class ProfileClickListener implements View.OnClickListener {

    final MainActivity activity;

    ProfileClickListener(MainActivity act) {
        activity = act;
    }

    @Override
    public void onClick(View view) {
        MainActivity.showProfileDialog(activity);
    }
}
