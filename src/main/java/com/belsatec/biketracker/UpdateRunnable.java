/*
 * A Runnable that calls RideSimulator.updateMap with its owner.
 */
package com.belsatec.biketracker;

class UpdateRunnable implements Runnable {
    final RideSimulator owner;

    UpdateRunnable(RideSimulator owner) {
        this.owner = owner;
    }

    public void run() {
        RideSimulator.updateMap(owner);
    }

}
