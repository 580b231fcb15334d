/*
 * Dialog button handler that closes its dialog, then has the activity request background location
 * access with request code 3, which the permission result callback receives.
 */
package com.belsatec.biketracker;

import android.Manifest;
import android.app.AlertDialog;
import android.view.View;

/** Prompt the user to enable background location permission */
class BackgroundLocationClickListener implements View.OnClickListener {

    final MainActivity activity;
    final AlertDialog dialog;

    BackgroundLocationClickListener(MainActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Dismissing first keeps the dialog from staying behind the system permission prompt.
        dialog.dismiss();
        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 3);
    }

}
