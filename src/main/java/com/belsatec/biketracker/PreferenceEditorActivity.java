package com.belsatec.biketracker;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import app.base.core.util.Util;

/** Common base-class to support any activity with a custom list of PrefsFragment. */
public class PreferenceEditorActivity extends PreferenceActivity implements DialogInterface.OnClickListener {

    /** Set when the user chose to save these changes and go back */
    public static boolean singleBack = false;
    
    /** When true, leave without the save prompt */
    public static boolean skipPrompt = false;
    
    /** Shared counters for nested editors, pendingIndex is -1 when unset */
    public static int pendingIndex = -1, pendingCount = 0;

    /** The fragment to display, must be PrefsFragment or derived from it */
    protected PrefsFragment fragment = null;

    /** The menu to display, default is {@link R.menu#standard_editor standard_editor} */
    protected int menuResId = R.menu.standard_editor;
    
    /** Name of fragment item being modified */
    protected String itemName = "xxx";
    
    // maintain reference to menu so we can dynamically adjust display items
    private Menu theMenu = null;

    // set true when the intent asks to display the accept action
    private boolean pendingAccept = false;
    
    // set from the intent's Ending extra
    protected boolean appEnding = false;

    /** Configure a PrefsFragment based fragment to display as the main view. */
    protected void showFragment(PrefsFragment fragment) {
        this.fragment = fragment;
        FragmentTransaction tr = getFragmentManager().beginTransaction();
        Bundle args = new Bundle();
        if (getIntent().hasExtra("title")) {
            this.setTitle(getIntent().getStringExtra("title"));
        }
        // Only the presence of displayCheck matters; onCreateOptionsMenu reads the flag and clears
        // it.
        if (getIntent().hasExtra("displayCheck")) {
            pendingAccept = true;
        }
        // The fragment always receives an empty Bundle as its arguments.
        fragment.setArguments(args);
        tr.replace(android.R.id.content, fragment);
        tr.commit();
        fragment.listView = (ListView) this.findViewById(android.R.id.list);
    }

    /** Leave the editor for the given dialog button, saving first on the positive button.<br>
     *  From the accept action with pending editors, asks whether to save and exit or save and go back.
     */
    public void handleExit(int which, boolean fromAction) {
        if (which == DialogInterface.BUTTON_NEUTRAL) return; // cancelled, stay in this activity
        // 8888 is the result for leaving without a save. A successful save replaces it with 6666.
        setResult(8888);
        // A disabled fragment is never saved, even on the positive button.
        if (which == DialogInterface.BUTTON_POSITIVE && fragment.enabled) {
            if (fragment.canSave()) {
                // Edits are copied into the item only after canSave has passed.
                fragment.saveEdits();
                setResult(6666);
                // The edits are already copied here. This activity stays open until a button on
                // the choice dialog is picked.
                if (fromAction && pendingCount <= pendingIndex && !appEnding) {
                    AlertDialog dialog = Util.showMessageBox(
                            "Permanently save ALL pending changes and exit, or just save THESE changes and go back?",
                            "Save Changes",
                            this, true,
                            "Save & Exit", null,
                            "Save & Back", null,
                            "Cancel", null);
                    // The button listeners are set after the dialog is built, replacing the null
                    // listeners passed in.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new SaveAndExitClickListener(this, dialog));
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new SaveAndBackClickListener(this, dialog));
                    return;
                }
            } else {
                // save of item failed, stay in this activity.
                skipPrompt = false;
                return;
            }
        }
        // An index at or beyond pendingCount is reset to -1, the unset value, before leaving.
        if (pendingIndex >= 0 && pendingCount <= pendingIndex) {
            pendingIndex = -1;
        }
        super.onBackPressed();
    }

    /** Go back without the save prompt */
    void superBackPressed() {
        super.onBackPressed();
    }

    /** Hide the accept action. */
    public void hideAcceptAction() {
        // theMenu is set in onCreateOptionsMenu; calling this earlier throws NullPointerException.
        MenuItem theItem = theMenu.findItem(R.id.action_accept);
        if (theItem != null) theItem.setVisible(false);
    }

    /** Show the accept action. */
    public void showAcceptAction() {
        // theMenu is set in onCreateOptionsMenu; calling this earlier throws NullPointerException.
        MenuItem theItem = theMenu.findItem(R.id.action_accept);
        if (theItem != null) theItem.setVisible(true);
    }

    /** Prompt to save before leaving if needed */
    @Override
    public void onBackPressed() {
        // No prompt is shown when skipPrompt is set, the fragment is disabled or the item name is
        // empty.
        boolean noPrompt = skipPrompt || !fragment.enabled || itemName.length()==0;
        if (!noPrompt) {
            // The prompt's buttons come back through onClick into handleExit.
            Util.showMessageBox(
                    "Save changes to " + itemName + "?",
                    "Options have changed",
                    this, true,
                    "Yes", this,
                    "No", this,
                    "Cancel", this);
        }
        if (noPrompt) {
            // return the item, saving first if enabled
            if (fragment.enabled) {
                handleExit(DialogInterface.BUTTON_POSITIVE, false);
            } else {
                handleExit(DialogInterface.BUTTON_NEGATIVE, false);
            }
        }
    }

    /** Save changes or abandon any work as we go back to main app */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // fromAction is false here, so the save-and-exit or save-and-back choice is not offered.
        handleExit(which, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getIntent().hasExtra("Ending")) {
            appEnding = this.getIntent().getBooleanExtra("Ending", false);
        }
    }

    /** Inflate the editor menu and set the accept action state */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.theMenu = menu;
        try {
            getMenuInflater().inflate(menuResId, menu);
            MenuItem item = menu.findItem(R.id.action_accept);
            // The accept action shows only when the intent carried displayCheck. The flag is
            // cleared so it applies once.
            if (!pendingAccept) {
                if (item != null) item.setVisible(false);
            } else {
                pendingAccept = false;
                if (item != null) fragment.setEnabled(true);
            }
        } catch (Exception x) {
            // ignore menu inflation failures
        }
        return super.onCreateOptionsMenu(menu);
    }

    /** Handle the accept and cancel actions */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_accept:
            // fromAction true lets a save with pending editors offer the save-and-exit or
            // save-and-back choice.
            handleExit(DialogInterface.BUTTON_POSITIVE, true);
            break;
        case R.id.action_cancel:
            // Cancel leaves without saving, with result 8888.
            handleExit(DialogInterface.BUTTON_NEGATIVE, false);
            break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /** Leave without prompting when requested. */
    @Override
    protected void onResume() {
        // A resumed editor with skipPrompt set leaves at once, which unwinds the nested editors
        // after Save & Exit.
        if (skipPrompt) {
            this.onBackPressed();
        }
        super.onResume();
    }

}
