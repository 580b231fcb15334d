/*
 * Adapts feedback entries to row views for a list widget. It reads each entry by position and
 * colors the name blue. Rows are recycled through a FeedbackRowHolder kept in the view's tag, so
 * the child views are looked up once per row.
 */
package com.belsatec.biketracker;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class FeedbackListAdapter extends BaseAdapter {

	private FeedbackActivity activity;
	public ArrayList items; // ArrayList of ArrayList of String: name, text and a marker that highlights the row when not empty
	
	public FeedbackListAdapter(FeedbackActivity activity, ArrayList items) {
		this.activity = activity;
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * Every row reports id 0, so callers cannot tell rows apart by id.
	 */
	public long getItemId(int position) {
		return 0;
	}
	

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		LayoutInflater inflater = activity.getLayoutInflater();
		FeedbackRowHolder holder = null;
		
		// A row is inflated only when no recycled view is passed. Every row made here gets a
		// holder tag, which the else branch relies on when it casts getTag.
		if (view == null) {
			view = inflater.inflate(R.layout.row_feedback, null);
			holder = new FeedbackRowHolder(this, null);
			holder.nameView = (TextView)view.findViewById(R.id.textFeedbackName);
			holder.bodyView = (TextView)view.findViewById(R.id.textFeedbackText);
			view.setTag(holder);
		}
		else {
			holder = (FeedbackRowHolder)view.getTag();
		}
		
		@SuppressWarnings("unchecked")
        ArrayList<String> item = (ArrayList<String>)items.get(position);
		holder.nameView.setText(item.get(0));
		holder.nameView.setTextColor(Color.BLUE);
		holder.bodyView.setText(item.get(1));
		
		// Both branches set the background because a recycled view may still carry the gray of the
		// item it showed before.
		if (item.get(2).length() > 0)
			view.setBackgroundColor(Color.LTGRAY);
		else
			view.setBackgroundColor(Color.TRANSPARENT);
		
		return view;
	}
	
}
