/*
 * Edits the static feedbackList, a MetricList of TripMetric entries, as a reorderable list. Each
 * row is four strings: title, display text, drag flag and metric id. A row click or Add places a
 * TripMetric in SpokenPreferencesFragment.settings and starts SpokenPreferencesActivity; a 6666
 * result reads it back and either inserts it or replaces the edited entry. Swaps are copied into
 * feedbackList and renumber each metric's order. The test items play demo ride stats through
 * TrackerService, and callers must set feedbackList before this activity starts.
 */
package com.belsatec.biketracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import app.base.core.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class FeedbackActivity extends ListActivityBase
{
	/**
	 * onCreate reads this straight away through reloadList, so it must already hold a list.
	 */
	public static MetricList feedbackList;
	private int selectedIndex = 0;
	/**
	 * Written to PreferenceEditorActivity.pendingCount in onCreate, and one less than this in
	 * onDestroy.
	 */
	private int editorDepth = 3;
	/**
	 * Stays -1 unless a "Units" string extra arrives; Integer.parseInt throws if that extra is not
	 * numeric.
	 */
	private int units = -1;
	
	@Override
	protected BaseAdapter createAdapter()
	{
		return new FeedbackListAdapter(this, this.items);
	}

	@Override
	protected void onDragEnded(int index)
	{
		// Column 2 is cleared when a drag ends and set to "1" when it starts.
		items.get(index).set(2, "");
	}
	
	@Override
	protected void onDragStarted(int index)
	{
		items.get(index).set(2, "1");
	}

	@Override
	protected void onItemClicked(int index)
	{
		// The index is saved so onActivityResult knows which feedbackList position to replace.
		this.selectedIndex = index;
		TripMetric m = feedbackList.items.get(index);
		SpokenPreferencesFragment.settings = new TripMetric(m);
		Intent i = new Intent(this.getApplicationContext(), SpokenPreferencesActivity.class);
		i.putExtra("Ending", this.ending);
		startActivityForResult(i, 4342);
	}
	
	@Override
	protected void swapItems(int pos1, int pos2)
	{
		super.swapItems(pos1, pos2);
		
		// The same swap is applied to feedbackList, then order is renumbered to match the new
		// positions. For example, swapping 0 and 2 in a list of three leaves orders 0, 1, 2 in the
		// new sequence.
		MetricList list_ = feedbackList;
		TripMetric item = list_.items.get(pos1);
		list_.items.set(pos1, list_.items.get(pos2));
		list_.items.set(pos2, item);
		for (int i=0; i<list_.items.size(); ++i)
		{
			list_.getMetric(i).order = i;
		}
		
		this.setEditing(true);
	}
	
	private void reloadList()
	{
		this.items.clear();
		for (int i=0; i<this.feedbackList.size(); ++i)
		{
			TripMetric m = this.feedbackList.getMetric(i);
			ArrayList<String> thisItem = new ArrayList<>();
			thisItem.add(m.getTitle());
			// The second column joins label and notes. Label "Speed" with empty notes gives
			// "Speed"; with both set it gives "Speed / fast"; with both empty the text stays
			// "<Unassigned>".
			String text = "<Unassigned>";
			if (m.label.length() == 0 && m.notes.length() == 0)
			{
				// keep unassigned
			}
			else
			if (m.notes.length() == 0)
			{
				text = m.label;
			}
			else
			if (m.label.length() == 0)
			{
				text = m.notes;
			}
			else 
			{
				text = m.label + " / " + m.notes;
			}
			thisItem.add(text);
			thisItem.add("");
			// Column 3 holds the id that onActivityResult uses to find the row after an edit.
			thisItem.add(Integer.toString(m.id));
			this.items.add(thisItem);
		}
		this.adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 6666 is the only result code handled here; every result, handled or not, is still passed
		// to super.
		if (resultCode == 6666)
		{
			TripMetric m = SpokenPreferencesFragment.settings;
			// A negative id marks a metric made through Add. It gets an id, is appended to the
			// list, and all rows are rebuilt.
			if (m.id<0)
			{
				// added new row
				m.assignNewId();
				this.feedbackList.items.add(m);
				reloadList();
			}
			else
			{
				// edited row, must find in list
				for (int i=0; i<items.size(); ++i)
				{
					// The display row is matched by the id in column 3, and only its title and
					// label columns are changed.
					int id = Integer.parseInt(items.get(i).get(3));
					if (id == m.id)
					{
						this.items.get(i).set(0, m.getTitle());
						this.items.get(i).set(1, m.label);
						break;
					}
				}
				// feedbackList itself is updated at the index saved in onItemClicked, not located
				// by id.
				this.feedbackList.items.set(this.selectedIndex, m);
				this.adapter.notifyDataSetChanged();
			}
			this.setEditing(true);
		} 
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);

		this.menuResId = R.menu.feedback;
		this.contextResId = R.menu.popup_feedback;
		// Ending mode changes only the options menu; the context menu stays the same.
		if (this.ending)
		{
			this.menuResId = R.menu.feedback_ending;
		}
		if (this.getIntent().hasExtra("Units"))
		{
			String us = this.getIntent().getStringExtra("Units");
			this.units = Integer.parseInt(us);
		}
		
		
		this.itemName = "Feedback";
		setupList(R.id.listFeedback, 10);
		
		this.reloadList();
		PreferenceEditorActivity.pendingCount = this.editorDepth;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = super.onCreateOptionsMenu(menu);
		// Only a "New" extra that is true turns on editing; this happens after the base menu is
		// built.
		if (this.getIntent().hasExtra("New"))
		{
			if (this.getIntent().getBooleanExtra("New", false))
			{
				setEditing(true);
			}
		}
		return result;
	}
	
	@Override
	protected void onDestroy()
	{
		PreferenceEditorActivity.pendingCount = editorDepth-1;
		super.onDestroy();
	}	
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		int id = item.getItemId();
		switch (id)
		{
			case R.id.action_add:
				MetricList list_ = feedbackList;
				// The new metric is given one more than the highest order in the list. An empty
				// list gives 0, and orders 0, 1, 4 give 5.
				int maxId = -1;
				for (int i=0; i<list_.items.size(); ++i)
				{
					if (list_.getMetric(i).order > maxId)
					{
						maxId = list_.getMetric(i).order;
					}
				}
				SpokenPreferencesFragment.settings = new TripMetric(maxId+1);
				Context context = this.getApplicationContext();
				Intent i = new Intent(context, SpokenPreferencesActivity.class);
				i.putExtra("Ending", this.ending);
				startActivityForResult(i, 4342);
				break;
				
			case R.id.action_delete:
				// The id and title are read from the selected row sel before the dialog opens; the
				// delete listener receives that id.
				int id2 = Integer.parseInt(this.items.get(this.sel).get(3));
				android.app.AlertDialog dialog = Util.showMessageBox(
	    				"Are you sure you want to delete this Feedback?", 
	    				Util.format("Delete \"%0\"", this.items.get(this.sel).get(0)), 
	    				this, true, 
	    				"Yes", null, 
	    				"No", null, 
	    				"", null);
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new FeedbackDeleteListener(this, dialog, id2));
				break;
				
			case R.id.action_clear:
				android.app.AlertDialog dialog2 = Util.showMessageBox(
	    				"Are you sure you want to delete this Feedback?", 
	    				"Delete \"Ending Feedback\"", 
	    				this, true, 
	    				"Yes", null, 
	    				"No", null, 
	    				"", null);
				// The positive button is given a ResultOkClickListener in place of the dialog's
				// default handler.
				dialog2.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ResultOkClickListener(this, dialog2));
				break;
				
			case R.id.action_help:
				HashMap<String, String> actParms = new HashMap<String, String>(1);
				// The help page depends on ending mode.
				if (ending)
				{
					actParms.put("page", "FeedbackEditorEnding.htm");
				}
				else
				{
					actParms.put("page", "FeedbackEditor.htm");
				}
				MainActivity.getInstance().launchActivity(WebViewActivity.class, 1352, actParms);
				break;
				
			case R.id.action_test:
				runTest(1, this.units);
				break;

			case R.id.action_test_2:
				runTest(2, this.units);
				break;
				
			case R.id.action_test_3:
				runTest(3, this.units);
				break;
				
			case R.id.action_test_4:
				runTest(4, this.units);
				break;
				
			case R.id.action_test_5:
				runTest(5, this.units);
				break;
				
			case R.id.action_test_6:
				runTest(6, this.units);
				break;
				
			case R.id.action_test_7:
				runTest(7, this.units);
				break;
				
			case R.id.action_test_8:
				runTest(8, this.units);
				break;
				
			case R.id.action_test_9:
				runTest(9, this.units);
				break;
				
			case R.id.action_test_10:
				runTest(10, this.units);
				break;
				
		}
		// Every menu item, handled above or not, is also passed to super.
		return super.onMenuItemSelected(featureId, item);
	}
	
	
	private void runTest(int laps, int units)
	{
        // Speech is switched on only while the demo runs. Metrics are reset, demo stats are loaded
        // in the given units, then updateAlerts runs with the lap count (1 to 10 from the menu).
        TrackerService.getInstance().setSpeakEnabled(true);
        MetricList ls = FeedbackActivity.feedbackList;
		RideStats ts = new RideStats(units);
	  	ls.resetMetrics();
		ts.loadDemo();
		ts.updateUnits();
		ls.updateAlerts(ts, 2, false, laps, true);
		TrackerService.getInstance().setSpeakEnabled(false);
	}
	
}
