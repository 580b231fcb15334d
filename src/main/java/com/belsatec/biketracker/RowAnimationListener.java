package com.belsatec.biketracker;

import android.view.View;
import android.view.animation.Animation;

class RowAnimationListener implements Animation.AnimationListener {
	final ListActivityBase adapter;
	final View firstView;
	final View secondView;
	
	RowAnimationListener(ListActivityBase adapter, View firstView, View secondView) {
		this.adapter = adapter;
		this.firstView = firstView;
		this.secondView = secondView;
	}
	
    @Override
    public void onAnimationEnd(Animation animation) {
        // The list is refreshed only once the second animation has ended.
        if (adapter.animating) {
        	adapter.adapter.notifyDataSetChanged();
        	firstView.clearAnimation();
        	secondView.clearAnimation();
        }
        adapter.animating = true;
    }

    @Override
    public void onAnimationRepeat(Animation animation) { }

    @Override
    public void onAnimationStart(Animation animation) { }
}
