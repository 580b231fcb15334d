/*
 * On click, calls setLost on the running service's route manager, but only when the service exists
 * and a route is loaded.
 */
package com.belsatec.biketracker;

import android.view.View;

class LostClickListener implements View.OnClickListener {
    final MainActivity activity;

    LostClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick( View view ) {
        TrackerService ts = TrackerService.getInstance();
        if ( ts != null && ts.announcer.hasRoute() )
            ts.announcer.setLost();
    }
}
