/*
 * Adapts routes to rows showing a name, a length and a small image. A length of "/" marks a row
 * drawn in dark red with a "/ " prefix and a blank length. Index 2 of an item is not read here.
 * Views are recycled through a RouteRowHolder kept in the tag.
 */
package com.belsatec.biketracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class RouteListAdapter extends BaseAdapter {

	Activity activity;
	public ArrayList items; // ArrayList of ArrayList of String: name, length and, at index 3, an optional cache flag

	public RouteListAdapter(Activity activity, ArrayList items) {
		this.activity = activity;
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}
	

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		LayoutInflater inflater = activity.getLayoutInflater();
		RouteRowHolder holder = null;
		
		if (view == null) {
			view = inflater.inflate(R.layout.rwg_route_row, null);
			holder = new RouteRowHolder(this, null);
			holder.thumbnail = (ImageView)view.findViewById(R.id.imageCached);
			holder.nameView = (TextView)view.findViewById(R.id.textRouteName);
			holder.lengthView = (TextView)view.findViewById(R.id.textRouteLength);
			view.setTag(holder);
		}
		else {
			holder = (RouteRowHolder)view.getTag();
		}
		
		@SuppressWarnings("unchecked")
        ArrayList<String> item = (ArrayList<String>)items.get(position);
		// Example: ["Hills", "/"] shows "/ Hills" in red with no length, and ["Hills", "12 km"]
		// shows both in black. Both branches set the color because recycled rows keep their old
		// one.
		if (item.get(1).equals("/")) {
			holder.nameView.setText("/ " + item.get(0));
			holder.lengthView.setText("");
			holder.nameView.setTextColor(Color.rgb(192, 0, 0));
		}
		else {
			holder.nameView.setText(item.get(0));
			holder.lengthView.setText(item.get(1));
			holder.nameView.setTextColor(Color.BLACK);
		}
		
		if (item.size() > 3)
		{
			// "1" shows the image. "~" clears its bitmap but leaves its visibility as the recycled
			// view had it. Any other value hides it, and items with three or fewer entries also
			// hide it.
			if (item.get(3).equals("1"))
				holder.thumbnail.setVisibility(View.VISIBLE);
			else if (item.get(3).equals("~"))
				holder.thumbnail.setImageBitmap(null);
			else
				holder.thumbnail.setVisibility(View.INVISIBLE);
		}
		else
			holder.thumbnail.setVisibility(View.INVISIBLE);
		
		return view;
	}
	
}
