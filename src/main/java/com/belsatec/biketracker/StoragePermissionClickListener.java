/*
 * Dialog button handler that closes its dialog, then has the activity request external storage
 * write access with request code 1, which the permission result callback receives.
 */
package com.belsatec.biketracker;

import android.Manifest;
import android.app.AlertDialog;
import android.view.View;

/** Prompt the user to enable storage permission */
class StoragePermissionClickListener implements View.OnClickListener {

    final MainActivity activity;
    final AlertDialog dialog;

    StoragePermissionClickListener(MainActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

}
