/*
 * Enum of nine route states. Their ordinals run from JUST_STARTED at 0 to DRIFTED at 8.
 */
package com.belsatec.biketracker;

enum RouteState {
    JUST_STARTED,
    STARTING,
    TOWARD_SPOKEN,
    MAKING_TURN,
    WRONG_WAY,
    OFF_COURSE,
    RETURNING_TO_ROUTE,
    AM_LOST,
    DRIFTED
}
