/*
 * Holds the two text views of one feedback row, so a recycled row needs no further view lookups.
 */
package com.belsatec.biketracker;

import android.widget.TextView;

class FeedbackRowHolder {
	TextView nameView;
	TextView bodyView;

	FeedbackRowHolder(FeedbackListAdapter adapter, FeedbackRowTag tag) {
	}
}
