/*
 * Applies a pick from the profile dialog's list: closes the dialog, selects that profile in the
 * service settings, updates the track summary, then refreshes the view.
 */
package com.belsatec.biketracker;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

class ProfileItemClickListener implements AdapterView.OnItemClickListener {
    ProfileItemClickListener(MainActivity activity, AlertDialog profileDialog) {
        this.activity = activity;
        this.dialog = profileDialog;
    }

    final MainActivity activity;
    final AlertDialog dialog;

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        dialog.dismiss();

        // Needs the service instance to exist, because its settings and summary are used directly
        // below.
        TrackerService service = TrackerService.getInstance();

        service.settings.selectProfile(position, activity);
        service.trackSummary.pulse(service.settings.getSelected());

        this.activity.refreshView();
    }
}
