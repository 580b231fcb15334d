/*
 * Joins the ends of a pair of row animations through the owner's animationDone flag, and then
 * refreshes the owner's adapter and clears both views' animations.
 */
package com.belsatec.biketracker;

import android.view.View;
import android.view.animation.Animation;

class RowAnimationListener implements Animation.AnimationListener {
	final ListActivityBase owner;
	final View firstView;
	final View secondView;
	
	RowAnimationListener(ListActivityBase owner, View firstView, View secondView) {
		this.owner = owner;
		this.firstView = firstView;
		this.secondView = secondView;
	}
	
    @Override
    public void onAnimationEnd(Animation animation) {
        // The list is refreshed only once the second animation has ended.
        if (owner.animationDone) {
        	owner.adapter.notifyDataSetChanged();
        	firstView.clearAnimation();
        	secondView.clearAnimation();
        }
        // The flag is set after the check, so the first end never refreshes; unless the owner
        // resets it, any later end refreshes again.
        owner.animationDone = true;
    }

    @Override
    public void onAnimationRepeat(Animation animation) { }

    @Override
    public void onAnimationStart(Animation animation) { }
}
