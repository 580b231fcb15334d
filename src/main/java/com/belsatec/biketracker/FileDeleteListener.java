/*
 * Deletes the saved ride files that share one base name when a dialog button is clicked: the GPX
 * and KML copies every time, and the SUM copy only when the list is showing "sum" files. Each file
 * that exists but cannot be deleted shows its own message, then the dialog is cancelled and the
 * list reloaded.
 */
package com.belsatec.biketracker;

import android.app.AlertDialog;
import android.view.View;

import java.io.File;

import app.base.core.util.Util;

class FileDeleteListener implements android.view.View.OnClickListener {

	final String fileName;
	final FileListActivity activity;
	final AlertDialog dialog;
	
	FileDeleteListener(FileListActivity act, String file, AlertDialog alert) {
		fileName = file;
		activity = act;
		dialog = alert;
	}
	
	@Override
	public void onClick(View v) {
		File file = new File(MainActivity.getInstance().gpxFolder + fileName + ".gpx");
		// A missing file is skipped without any message.
		if (file.exists()) {
			if (!file.delete()) {
				Util.showMessage("Unable to Delete GPX File", "Delete", activity);
			}
		}

		file = new File(MainActivity.getInstance().kmlFolder + fileName + ".kml");
		if (file.exists()) {
			if (!file.delete()) {
				Util.showMessage("Unable to Delete KML File", "Delete", activity);
			}
		}

		if (activity.extension.equalsIgnoreCase("sum")) {
			file = new File(MainActivity.getInstance().sumFolder + fileName + ".sum");
			if (file.exists()) {
				if (!file.delete()) {
					Util.showMessage("Unable to Delete SUM File", "Delete", activity);
				}
			}
		}
		
		// Runs whatever the delete results were, so the list reflects what is left on disk.
		dialog.cancel();
		activity.reloadFiles();
	}

}
