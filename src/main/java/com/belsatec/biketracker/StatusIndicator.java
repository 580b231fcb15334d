package com.belsatec.biketracker;

/**
 * The map's GPS status as MapRefreshTimer reports it: whether it is active and its level. It keeps
 * the values and shows nothing.
 */
class StatusIndicator {
    boolean active = false;
    int level = 0;

    void setActive(boolean active) {
        this.active = active;
    }

    void setLevel(int level) {
        this.level = level;
    }
}
