/*
 * Each click sends TrackerService a start intent carrying an Offset extra of 10.0f; the clicked
 * view is not used.
 */
package com.belsatec.biketracker;

import android.content.Intent;
import android.view.View;

class OffsetUpClickListener implements View.OnClickListener {

    final MainActivity activity;

    OffsetUpClickListener (MainActivity act) {
        activity = act;
    }

    @Override
    public void onClick (View view) {
        Intent offset = new Intent(activity.getApplicationContext(), TrackerService.class);
        offset.putExtra("Offset", 10.0f);
        activity.startService(offset);
    }
}
