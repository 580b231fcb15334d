/*
 * Dismisses the confirm dialog, then deletes one route file from the rwg folder when the list
 * shows "rwg" files, or from the tcx folder otherwise, both under the list's subPath. The list is
 * reloaded only when the file existed, whatever the delete returned.
 */
package com.belsatec.biketracker;

import android.app.AlertDialog;
import android.view.View;

import java.io.File;

class RouteDeleteListener implements android.view.View.OnClickListener {

	final FileListActivity activity;
	final AlertDialog dialog;
	final String fileName;

	RouteDeleteListener(FileListActivity act, AlertDialog dlg, String name) {
		activity = act;
		dialog = dlg;
		fileName = name;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		
		File file;
		if (activity.extension.equals("rwg")) {
			file = (new File(MainActivity.getInstance().rwgFolder + activity.subPath + fileName + ".rwg"));			
		} else {
			file = (new File(MainActivity.getInstance().tcxFolder + activity.subPath + fileName + ".tcx"));
		}
		if (file.exists()) {
			file.delete();
			activity.reloadFiles();
		}
	}

}
