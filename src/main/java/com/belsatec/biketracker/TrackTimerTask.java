/*
 * Runs each timer tick of a RideSimulator. It counts intervalSec down with stationary location
 * updates, then on each tick records the position, feeds the tracker and stats, checks for a lap,
 * and advances the ride until it is inactive.
 */
package com.belsatec.biketracker;

import com.google.android.gms.maps.model.LatLng;

import java.util.TimerTask;

class TrackTimerTask extends TimerTask {
    final RideSimulator owner;

    TrackTimerTask(RideSimulator owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // While intervalSec is zero or more, the tick only reports a stationary fix; intervalSec
        // 2, for example, gives three such ticks.
        if (owner.intervalSec >= 0) {
            --owner.intervalSec;
            owner.tracker.onLocationUpdate(owner.location, 0.0, 0.0f);
            return;
        }
        owner.overlay.add(new LatLng(owner.location.getLatitude(), owner.location.getLongitude()));
        if (MapActivity.getInstance() == null) {
            owner.stop();
            return;
        }
        if (owner.overlay.getPoints().size() > 1) {
            owner.handler.post(owner.tickRunnable);
        }
        owner.tracker.onLocationUpdate(owner.location, owner.speedKph, owner.lastDistance);
        owner.stats.addSpeedSample(owner.lastDistance, 1000L, 20.0f);
        owner.stats.addSegment(owner.lastDistance, 1000L, 3.0);
        owner.lastTick += 1000L;
        if (owner.stats.checkLap(TrackerService.getInstance().settings.getSelected())) {
            TrackerService.getInstance().settings.applyProfile(owner.stats, 1, true, 0);
        }
        if (!owner.active) {
            owner.stop();
            return;
        }
        // The result is checked on the next tick, so the final position is still recorded before
        // stop.
        owner.active = owner.advance();
    }
}
