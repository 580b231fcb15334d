/*
 * Lists the files under root plus subPath that pass ExtensionFileFilter, as rows in the entries
 * list that RouteListAdapter draws. A tapped row goes back to the caller through returnFile.
 * onCreate reads the extras, wires the adapter, click listener and context menu, then fills the
 * list; reloadFiles rebuilds it after each sort choice. A long press stores the row in
 * selectedIndex, which onContextItemSelected reads to build the rename or delete dialog.
 */
package com.belsatec.biketracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.base.core.util.Util;

/**
 * Lists the files of one extension under a data folder ("root" and "extension" extras) and
 * returns the picked one as "name" (with its sub-path) and "extension". Tracks (.sum) can be
 * renamed and deleted, routes (.tcx, .rwg) deleted.
 */
public class FileListActivity extends Activity {

    /** Rows of [name, info]; a folder row is [name, "/"]. */
    public ArrayList<ArrayList<String>> entries = new ArrayList<ArrayList<String>>();
    /**
     * Relative to root. When it is not empty it must end in a separator, as describe and
     * returnFile append names directly, and a parent row then heads the list.
     */
    public String subPath = "";
    /** Lower case, without the dot. */
    public String extension = "";
    /**
     * True for every extension but sum.
     */
    public boolean folders = false;

    private String root = "";
    private RouteListAdapter adapter = null;
    /**
     * Set by onCreateContextMenu and read by onContextItemSelected, which is given only the menu
     * item.
     */
    private int selectedIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files);
        root = getIntent().getStringExtra("root");
        // Both extras must be present: extension is compared at once, and root is prefixed to
        // every path.
        extension = getIntent().getStringExtra("extension");
        folders = !extension.equals("sum");
        setTitle(extension.equals("sum") ? "Tracks" : "Routes");

        // The adapter must exist before reloadFiles, which notifies it. It shares the entries
        // list, so changes to entries show after that notify.
        adapter = new RouteListAdapter(this, entries);
        ListView list = (ListView) findViewById(R.id.listFiles);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new FileListClickListener(this));
        registerForContextMenu(list);
        reloadFiles();
    }

    /** Reads root + subPath again, sorted as RideFile says. */
    void reloadFiles() {
        entries.clear();
        // The parent row is added apart from the sorted files, so it always stays first.
        if (subPath.length() > 0) {
            entries.add(new ArrayList<String>(Arrays.asList("[Parent Folder]", "/")));
        }
        ArrayList<RideFile> files = new ArrayList<RideFile>();
        File[] found = new File(root + subPath).listFiles(new ExtensionFileFilter(this));
        // listFiles gives null when the folder is missing or unreadable, which leaves only the
        // parent row, if any.
        if (found != null) {
            for (File file : found) {
                files.add(new RideFile(file));
            }
        }
        // RideFile's ordering follows the static sort flags set from the options menu.
        Collections.sort(files);
        for (RideFile file : files) {
            entries.add(new ArrayList<String>(Arrays.asList(file.fileName, file.isDirectory ? "/" : describe(file.fileName))));
        }
        adapter.notifyDataSetChanged();
    }

    /** A track's distance from its summary, or a route's date. */
    private String describe(String name) {
        if (extension.equals("sum")) {
            TrackSummary summary = new TrackSummary(name);
            // Summary distances are in kilometres; for example, 16.0934 becomes "10.0 miles".
            if (TrackerService.getInstance().trackSummary.isMetric())
                return Util.formatDecimals("%0 km", 1, summary.dist);
            return Util.formatDecimals("%0 miles", 1, summary.dist / 1.60934);
        }
        TrackLoader loader = new TrackLoader(null);
        loader.loadDateFrom(new File(root + subPath + name + "." + extension));
        // A route without a readable date gets an empty info column.
        return loader.getDate() == null ? "" : DateFormat.format("dd-MMM-yyyy", loader.getDate()).toString();
    }

    void returnFile(int position) {
        Intent result = new Intent();
        // The name keeps its sub-path but not its extension, which goes in its own extra.
        result.putExtra("name", subPath + entries.get(position).get(0));
        result.putExtra("extension", extension);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.id.action_sort_by_name, 0, "Sort by Name");
        menu.add(0, R.id.action_sort_by_date, 0, "Sort by Date");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both static flags are set on every choice, so they never conflict, and the choice also
        // holds for later openings of the list.
        RideFile.sortByName = item.getItemId() == R.id.action_sort_by_name;
        RideFile.sortByDate = item.getItemId() == R.id.action_sort_by_date;
        reloadFiles();
        return true;
    }

    /** Folder rows have no menu. */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        selectedIndex = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        // The parent row also carries "/", so it gets no menu either.
        if (!entries.get(selectedIndex).get(1).equals("/")) {
            menu.setHeaderTitle(entries.get(selectedIndex).get(0));
            if (extension.equals("sum")) {
                menu.add(0, R.id.action_edit, 0, "Rename");
            }
            menu.add(0, R.id.action_delete, 0, "Delete");
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String name = entries.get(selectedIndex).get(0);
        AlertDialog dialog;
        if (item.getItemId() == R.id.action_delete) {
            dialog = Util.showMessageBox("Delete " + name + "?", "Delete", this, true, "Delete", null, "Cancel", null, "", null);
            // A listener set on the button itself replaces the dialog's own close-on-click, so the
            // listener decides when to dismiss. Tracks and routes are deleted by different
            // listeners.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(extension.equals("sum")
                    ? new FileDeleteListener(this, name, dialog) : new RouteDeleteListener(this, dialog, name));
        } else {
            // The field starts with the current name and is handed to both button listeners.
            EditText edit = new EditText(this);
            edit.setText(name);
            dialog = new AlertDialog.Builder(this).setTitle("Rename").setView(edit)
                    .setPositiveButton("Rename", null).setNegativeButton("Cancel", null).show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new RenameOnClickListener(this, name, edit, dialog));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new CancelInputListener(this, edit, dialog));
        }
        return true;
    }
}
