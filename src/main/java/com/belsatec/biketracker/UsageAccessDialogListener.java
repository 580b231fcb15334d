/*
 * Opens the system usage access settings screen from the settings fragment and closes the dialog.
 * Request code 7890 routes the return to SettingsFragment.onActivityResult, which opens the quiet
 * apps screen once needsUsageAccess is false.
 */
package com.belsatec.biketracker;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

/* Listener for Usage Access dialog click
*/
class UsageAccessDialogListener implements View.OnClickListener {
    final SettingsFragment settingsFragment;
    final AlertDialog dialog;

    UsageAccessDialogListener(SettingsFragment settings, AlertDialog d) {
        settingsFragment = settings;
        dialog = d;
    }

    @Override
    @TargetApi(21)
    public void onClick(View v) {
        Intent usageAccessSettingsIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        settingsFragment.startActivityForResult(usageAccessSettingsIntent, 7890);
        dialog.dismiss();
    }
}
