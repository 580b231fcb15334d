/*
 * Base for list screens that edit options and hand a result code back to the screen that opened
 * them. setupList wires the ListView to a subclass adapter, an optional context menu, an optional
 * drag-to-reorder touch listener and an item click listener; items holds each row as a list of
 * strings. setEditing marks the screen dirty and shows the Accept action. Back, Cancel, Accept and
 * the save prompt's buttons all end in finishWithResult, which picks the result code and may ask
 * whether to save all pending changes. Static fields in PreferenceEditorActivity (pendingIndex,
 * pendingCount, skipPrompt) are shared by every such screen in the stack.
 */
package com.belsatec.biketracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import app.base.core.util.Util;

public abstract class ListActivityBase extends Activity implements DialogInterface.OnClickListener {

	protected ListView listView;
	protected BaseAdapter adapter = null;
	protected ArrayList<ArrayList<String>> items = null;
	/**
	 * Adapter position of the row whose context menu was opened last; -1 until one is opened.
	 */
	protected int sel = -1;
	protected String itemName = "xxx";
	protected int menuResId = 0;
	protected int contextResId = 0;
	protected boolean animationDone = true;
	int dragIndex = -2;
	protected int clickedPosition = 0;
	protected boolean ending = false;
	/**
	 * Stored by onCreateOptionsMenu. Before that it is null, and setEditing's lookup throws into
	 * its empty catch, so the dirty flag is still set.
	 */
	protected Menu allMenu = null;

	protected boolean dirty = false;


	// sub-class must override, returns the list's adapter
	protected abstract BaseAdapter createAdapter();
	
	// sub-class may override, title for the context menu
	protected String getItemTitle(int position) {
		return "";
	}
	
	// sub-class must override
	protected abstract void onItemClicked(int position);
	
	// sub-class may override
	protected void onDragEnded(int position) {		
	}

	// sub-class may override
	protected void onDragStarted(int position) {		
	}
	
	// sub-class may override
	protected void onSaveComplete() {
		
	}
	
	/**
	 * Subclasses set contextResId before calling this, or no context menu is registered. items and
	 * the adapter are created only on the first call; a later call reuses the existing rows and
	 * adapter.
	 */
	protected void setupList(int id, int grabWidth) {
		listView = (ListView)findViewById(id);
		if (items == null) {
			items = new ArrayList();
			adapter = createAdapter();
		}
		listView.setAdapter(adapter);
		if (contextResId > 0) {
			registerForContextMenu(listView);
		}
		if (grabWidth > 0) {
			listView.setOnTouchListener(new ReorderTouchListener(this, grabWidth));
		}
		listView.setOnItemClickListener(new ItemClickListener(this));
	}

	/**
	 * Scans the visible children from last to first and returns an adapter position, or -1 when no
	 * row contains the point. For example, with first visible position 10 and a hit on child 2, it
	 * returns 12. Because the scan starts at the bottom and stops at the first hit, the lower row
	 * wins where the widened rectangles of two rows overlap.
	 */
	static int findItemAt(ListActivityBase list, int x, int y) {
	    int itemIdx = -1;
	    View itemView;
	    Rect hitRect = new Rect();

	    int childCount = list.listView.getChildCount();
	    for (int ii = childCount-1; ii >= 0; ii--) {
	        itemView = list.listView.getChildAt(ii);
	            itemView.getHitRect(hitRect);
	            // expand itemView bounds a bit to cover the spacing between items
	            hitRect.inset(0, -1);
	            if (hitRect.contains(x,y)) {
	                itemIdx = list.listView.getFirstVisiblePosition() + ii;
	                break;
	            }
	    }
	    return itemIdx;
	}
	
	/**
	 * Shows or hides Accept to match the dirty flag.
	 */
	public void setEditing(boolean edited) {
		dirty = edited;
		try {
			if (edited) {
				MenuItem item2 = allMenu.findItem(R.id.action_accept);
				if (item2 != null) {
					item2.setVisible(true);
				}
			} else {
				MenuItem item2 = allMenu.findItem(R.id.action_accept);
				if (item2 != null) {
					item2.setVisible(false);
				}
			}			
		} catch (Exception e) { }
		// Pulls an out-of-range pendingIndex back to pendingCount. For example, with pendingCount
		// 3 and pendingIndex -1, it becomes 3, which finishWithResult treats as reaching the end
		// of the pending screens.
		if (edited) {
			if ((PreferenceEditorActivity.pendingIndex < 0) || (PreferenceEditorActivity.pendingIndex > PreferenceEditorActivity.pendingCount)) {
				PreferenceEditorActivity.pendingIndex = PreferenceEditorActivity.pendingCount;
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View anchor, ContextMenu.ContextMenuInfo info) {
		AdapterView.AdapterContextMenuInfo adapterMenuInfo =
			(AdapterView.AdapterContextMenuInfo) info;
		// Recorded before the menu is built, so the header title and later menu handling refer to
		// the pressed row.
		sel = adapterMenuInfo.position;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(contextResId, menu);
		menu.setHeaderTitle(getItemTitle(sel));
		super.onCreateContextMenu(menu, anchor, info);
	}

	@Override
	protected void onDestroy() {
		// Same condition as in setupList, so only a registered list is unregistered.
		if (contextResId > 0) {
			unregisterForContextMenu(listView);
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When true, Accept skips the prompt that offers to save all pending changes.
		if (getIntent().hasExtra("Ending")) {
			ending = getIntent().getBooleanExtra("Ending", false);
		}
	}

	/**
	 * from and to are adapter positions and both rows must be on screen, since getChildAt is given
	 * their offset from the first visible position. The data swap happens at once, and each view
	 * then slides by the other row's height for 40 ms. For example, moving down from 2 to 3 with
	 * heights 60 and 80, row 2 moves +80 and row 3 moves -60. animationDone stays false until the
	 * animation listeners run.
	 */
	protected void swapItems(int from, int to) {
		View fChild = listView.getChildAt(from - listView.getFirstVisiblePosition());
		View tChild = listView.getChildAt(to - listView.getFirstVisiblePosition());
		int fTrans = -tChild.getHeight();
		int tTrans = fChild.getHeight();
		if (to > from) {
			fTrans = -fTrans;
			tTrans = -tTrans;
		}
		ArrayList<String> tmp = items.get(from);
    	items.set(from, items.get(to));
    	items.set(to, tmp);
    	Animation fAnim = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, fTrans);
        fAnim.setDuration(40);
        animationDone = false;
        fAnim.setAnimationListener(new RowAnimationListener(this, fChild, tChild));
        Animation tAnim = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, tTrans);
        tAnim.setDuration(40);
        tAnim.setAnimationListener(new AnimationEndHandler(this, fChild, tChild));
    	fChild.startAnimation(fAnim);
    	tChild.startAnimation(tAnim);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Cancel and Accept are added ahead of the subclass menu. Accept stays hidden until
		// setEditing(true).
		int order = 0;
		MenuItem item2 = menu.add(0, R.id.action_cancel, order, "Cancel");
		item2.setIcon(R.drawable.ic_action_cancel);
		item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		item2 = menu.add(0, R.id.action_accept, order, "Accept");
		item2.setIcon(R.drawable.ic_action_accept);
		item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item2.setVisible(false);

		if (menuResId > 0) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(menuResId, menu);
		}
		allMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_cancel:
			// Cancel leaves with a negative button, so nothing is saved.
			finishWithResult(DialogInterface.BUTTON_NEGATIVE, false);
			break;
		
		case R.id.action_accept:
			// Accept passes allDone true, which can open the save-all prompt.
			finishWithResult(DialogInterface.BUTTON_POSITIVE, true);
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

    @Override
	public void onBackPressed() {
    	boolean exiting = true;
		// Asks only when something changed and the item has a name. It never asks while skipPrompt
		// is unwinding the screens.
		if (!PreferenceEditorActivity.skipPrompt && dirty && (itemName.length() > 0)) {
			Util.showMessageBox("Save changes to " + itemName + "?", "Options have changed", this, true, "Yes", this, "No", this, "Cancel", this);
			exiting = false;
		}
		// Without a prompt, a dirty screen leaves through the saving path and a clean one through
		// the discarding path.
		if (exiting) {
			if (dirty) {
				finishWithResult(DialogInterface.BUTTON_POSITIVE, false);
			} else {
				finishWithResult(DialogInterface.BUTTON_NEGATIVE, false);
			}
		}
	}

	/** Go back without the save prompt */
	void superBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(DialogInterface dialog, int button) {
		// Every button of the save prompt comes here; a neutral button leaves the screen open.
		finishWithResult(button, false);
	}

	@Override
	protected void onResume() {
		// While skipPrompt is set, every list screen that resumes closes itself at once, unwinding
		// the whole stack.
		if (PreferenceEditorActivity.skipPrompt) {
			onBackPressed();
		}
		super.onResume();
	}

	/**
	 * Result 8888 means the screen closed, and 6666 means dirty changes were saved after
	 * onSaveComplete ran.
	 */
	public void finishWithResult(int button, boolean allDone) {
		if (button != DialogInterface.BUTTON_NEUTRAL) {
			setResult(8888);
			if (button == DialogInterface.BUTTON_POSITIVE && dirty) {
				onSaveComplete();
				setResult(6666);
				// Returns without finishing; the two listeners replace the dialog's default
				// handling of its first two buttons.
				if (allDone && (PreferenceEditorActivity.pendingIndex >= PreferenceEditorActivity.pendingCount) && !ending) {
					AlertDialog ad = Util.showMessageBox("Permanently save ALL pending changes and exit, or just save THESE changes and go back?",  "Save Changes", this, true, "Save & Exit", null, "Save & Back", null, "Cancel", null);
					DismissAndBackListener listener = new DismissAndBackListener(this, ad);
					ConfirmClickListener saveListener = new ConfirmClickListener(this, ad);
					ad.getButton(AlertDialog.BUTTON1).setOnClickListener(listener);
					ad.getButton(AlertDialog.BUTTON2).setOnClickListener(saveListener);
					return;
				}
			}
			// Once the last pending screen closes, pendingIndex goes back to -1. For example, with
			// pendingCount 2 and pendingIndex 2, it becomes -1.
			if ((PreferenceEditorActivity.pendingIndex >= 0) && (PreferenceEditorActivity.pendingIndex >= PreferenceEditorActivity.pendingCount)) {
				PreferenceEditorActivity.pendingIndex = -1;
			}
			super.onBackPressed();
		}
	}

}
