/*
 * Listens for animation ends on two views and uses the owner's shared animationDone flag to
 * refresh the owner's adapter and clear both views' animations.
 */
package com.belsatec.biketracker;

import android.view.View;
import android.view.animation.Animation;

class AnimationEndHandler implements Animation.AnimationListener {

    final ListActivityBase owner;
    final View firstView;
    final View secondView;

    AnimationEndHandler(ListActivityBase parent, View v1, View v2) {
        owner = parent;
        firstView = v1;
        secondView = v2;
    }

    public void onAnimationEnd(Animation animation) {
        // An end seen while the flag is false only sets it; a later end, with the flag already
        // true, does the refresh and the clearing.
        if (owner.animationDone) {
            owner.adapter.notifyDataSetChanged();
            firstView.clearAnimation();
            secondView.clearAnimation();
        }
        owner.animationDone = true;
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }
}
