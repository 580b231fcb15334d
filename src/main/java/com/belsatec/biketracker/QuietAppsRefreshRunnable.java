/*
 * Runnable that applies the activity's scan results through QuietAppsActivity.applyScanResults,
 * run when the load thread posts it to the handler.
 */
package com.belsatec.biketracker;

class QuietAppsRefreshRunnable implements Runnable {

    QuietAppsRefreshRunnable(QuietAppsActivity activity) {
        this.activity= activity;
    }
    
    final QuietAppsActivity activity;

    @Override
    public void run() {
        QuietAppsActivity.applyScanResults(activity);
    }

}
