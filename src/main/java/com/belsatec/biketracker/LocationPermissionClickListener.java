/*
 * Dialog button handler that closes its dialog, then has the activity request fine location access
 * with request code 2, which the permission result callback receives to tell this request apart.
 */
package com.belsatec.biketracker;

import android.Manifest;
import android.app.AlertDialog;
import android.view.View;

/** Display requests for location privilege */
class LocationPermissionClickListener implements View.OnClickListener {

    final MainActivity activity;
    final AlertDialog dialog;

    LocationPermissionClickListener(MainActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public void onClick(View view) {
        this.dialog.dismiss();
        this.activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
    }
}
