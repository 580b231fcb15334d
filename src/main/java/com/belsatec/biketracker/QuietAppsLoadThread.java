/*
 * Thread that runs the activity's app loading, then posts the activity's refresh runnable to its
 * handler, so the refresh runs on the handler's thread.
 */
package com.belsatec.biketracker;

class QuietAppsLoadThread extends Thread {

    QuietAppsLoadThread(QuietAppsActivity activity) {
        this.activity = activity;
    }
    
    final QuietAppsActivity activity;

    @Override
    public void run() {
        activity.loadInstalledApps();
        activity.handler.post(activity.refreshRunnable);
    }

}
