package com.belsatec.biketracker;

import android.view.View;

/**
 * When the service is running and a route is loaded, a click marks the route as lost.
 */
class TrackerButtonListener implements View.OnClickListener {

    TrackerButtonListener(MainActivity activity) {
    }

    @Override
    public void onClick(View view) {

        TrackerService service = TrackerService.getInstance();

        if (service != null && service.announcer.hasRoute()) {
            service.announcer.setLost();
        }
    }
}
