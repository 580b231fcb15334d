package com.belsatec.biketracker;

import android.view.View;

/**
 * Forwards button clicks to the running service when it is active.
 */
class TrackerButtonListener implements View.OnClickListener {

    TrackerButtonListener(MainActivity activity) {
    }

    @Override
    public void onClick(View view) {

        TrackerService service = TrackerService.getInstance();

        if (service != null && service.announcer.isActive()) {
            service.announcer.trigger();
        }
    }
}
