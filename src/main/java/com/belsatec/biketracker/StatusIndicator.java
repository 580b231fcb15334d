package com.belsatec.biketracker;

/**
 * The map's GPS status as MapRefreshTimer reports it: whether it is active and its level. The map
 * screen has no view for it, so it shows nothing.
 */
class StatusIndicator {
    void setActive(boolean active) {
    }

    void setLevel(int level) {
    }
}
