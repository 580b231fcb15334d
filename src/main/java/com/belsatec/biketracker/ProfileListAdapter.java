/*
 * Renders each ProfileActivity row, a list of strings, as a profile name plus a default-marker
 * icon. Each row view is inflated from the given layout once and then reused through a
 * ProfileRowHolder kept in the view's tag.
 */
package com.belsatec.biketracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ProfileListAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * Kept by reference, so changes the activity makes show up after notifyDataSetChanged.
	 */
	public ArrayList items;
	private int layoutId = 0;
	
	public ProfileListAdapter(Activity ownerActivity, ArrayList rows, int rowLayoutId) {
		activity = ownerActivity;
		items = rows;
		layoutId = rowLayoutId;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(int i, View view, ViewGroup vgroup) {
		ProfileRowHolder holder;
		LayoutInflater inflater = activity.getLayoutInflater();
		
		if (view == null) {
			// The view is inflated without a parent, as the lint suppression allows, and
			// findViewById runs only on this first inflation.
			view = inflater.inflate(layoutId, null);
			holder = new ProfileRowHolder();
			holder.nameView = (TextView) view.findViewById(R.id.textProfileName);
			holder.iconView = (ImageView) view.findViewById(R.id.imageProfileDefault);
			view.setTag(holder);
		}
		else
		{
			holder = (ProfileRowHolder)view.getTag();			
		}
		
		ArrayList<String> item = (ArrayList<String>) items.get(i);
		
		holder.nameView.setText(item.get(0));
		// The icon is shown for a non-empty column 1; INVISIBLE keeps its space, so row layout
		// does not shift.
		if (item.get(1).length() > 0) {
			holder.iconView.setVisibility(View.VISIBLE);
		}
		else {
			holder.iconView.setVisibility(View.INVISIBLE);
		}
		
		return view;
	}

}
