/*
 * Click handler that forwards every click to MainActivity.viewMap with the activity it was built
 * with.
 */
package com.belsatec.biketracker;

import android.view.View;

class MapClickListener implements View.OnClickListener {
    final MainActivity activity;

    MapClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        MainActivity.viewMap(activity);
    }

}
