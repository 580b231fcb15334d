/*
 * Holds the name text view and default icon view of one profile list row.
 */
package com.belsatec.biketracker;

import android.widget.ImageView;
import android.widget.TextView;

class ProfileRowHolder
{
	TextView nameView;
	ImageView iconView;
}
