/*
 * Fragment whose view is the inflated fragment_main_new layout. Passing false stops the inflater
 * from attaching it to the container, because the fragment manager adds it.
 */
package com.belsatec.biketracker;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MainFragment extends Fragment {

	public View onCreateView(
	        LayoutInflater inflater,
	        ViewGroup container,
	        Bundle savedInstanceState) {
		return inflater.inflate(
			R.layout.fragment_main_new, 
			container, 
			false);
	}
}
