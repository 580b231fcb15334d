/*
 * Forwards every touch on the view it is attached to into the main activity's touchHandler. It
 * returns true, which marks the event as consumed, so the rest of the gesture keeps arriving here.
 */
package com.belsatec.biketracker;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

class MainTouchListener implements View.OnTouchListener {
    final MainActivity activity;

    MainTouchListener(MainActivity activity) { this.activity = activity; }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        activity.touchHandler.onTouchEvent(event);
        return true;
    }
}
