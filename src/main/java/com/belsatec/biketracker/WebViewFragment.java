/*
 * Fragment whose view is inflated from the fragment_web_view layout, passing false so the fragment
 * manager, not the inflater, attaches it to the container.
 */
package com.belsatec.biketracker;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class WebViewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_web_view, container, false);
        return rootView;
    }
}
