/*
 * One-shot countdown: when it finishes it speaks a lost-GPS warning if the selected profile asks
 * for one, then sets the service's gpsLost flag; ticks do nothing.
 */
package com.belsatec.biketracker;

import android.os.CountDownTimer;

class GpsLostTimer extends CountDownTimer {
        final TrackerService service;

        GpsLostTimer(TrackerService service, long total, long interval) {
            super( total, interval );
            this.service = service;
        }

        @Override
        public void onFinish() {
            if ( service.settings.getSelected().speakLostGps )
                service.announce( "GPS fix has been lost", 0 );
            service.gpsLost = true;
        }

        @Override
        public void onTick(long remaining) { /* Nothing */ }
    }
