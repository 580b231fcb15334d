/*
 * Handles the rename dialog's confirm click for a FileListActivity by renaming the files that
 * share one base name in the GPX and KML folders, and in the SUM folder when the list shows .sum
 * files. It then hides the keyboard, cancels the dialog and reloads the list. A rename runs only
 * when the old file exists, and a failed rename shows a message without stopping the later ones.
 */
package com.belsatec.biketracker;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;

import app.base.core.util.Util;

class RenameOnClickListener implements View.OnClickListener {
    final FileListActivity activity;
    final String oldName;
    final EditText nameField;
    final AlertDialog dialog;

    RenameOnClickListener(FileListActivity activity, String oldName, EditText nameField, AlertDialog dialog) {
        this.activity = activity;
        this.oldName = oldName;
        this.nameField = nameField;
        this.dialog = dialog;
    }

    public void onClick(View v) {
        // Each path joins folder, name and extension by plain concatenation, so the folder strings
        // are expected to end with a separator; the new name is the field text exactly as typed.
        final File oldGpx = new File(MainActivity.getInstance().gpxFolder + oldName + ".gpx");
        final File newGpx = new File(MainActivity.getInstance().gpxFolder + nameField.getText() + ".gpx");
        if (oldGpx.exists()) {
            final boolean ok = oldGpx.renameTo(newGpx);
            if (!ok) {
                Util.showMessage("Unable to Rename GPX File", "Rename", activity);
            }
        }
        final File oldKml = new File(MainActivity.getInstance().kmlFolder + oldName + ".kml");
        final File newKml = new File(MainActivity.getInstance().kmlFolder + nameField.getText() + ".kml");
        if (oldKml.exists()) {
            final boolean ok = oldKml.renameTo(newKml);
            if (!ok) {
                Util.showMessage("Unable to Rename KML File", "Rename", activity);
            }
        }
        // SUM files are renamed only while the list shows that extension, compared without regard
        // to case.
        if (activity.extension.equalsIgnoreCase("sum")) {
            final File oldFile = new File(MainActivity.getInstance().sumFolder + oldName + ".sum");
            final File newFile = new File(MainActivity.getInstance().sumFolder + nameField.getText() + ".sum");
            if (oldFile.exists()) {
                final boolean ok = oldFile.renameTo(newFile);
                if (!ok) {
                    Util.showMessage("Unable to Rename SUM File", "Rename", activity);
                }
            }
        }
        final InputMethodManager imm = (InputMethodManager) AppPaths.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
        dialog.cancel();
        // The reload comes last, so the list is rebuilt after every rename has been attempted.
        activity.reloadFiles();
    }
}
