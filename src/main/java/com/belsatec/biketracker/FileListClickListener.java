/*
 * Handles taps in the file list: a folder entry, whose second field is "/", moves the activity's
 * shared subPath into or out of that folder and reloads the list, while other entries return the
 * chosen file.
 */
package com.belsatec.biketracker;

import android.view.View;
import android.widget.AdapterView;

class FileListClickListener implements AdapterView.OnItemClickListener {
	final FileListActivity activity;
	FileListClickListener(FileListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		
		if (activity.entries.get(position).get(1).equals("/")) {

			if (activity.entries.get(position).get(0).equals("[Parent Folder]")) {
				// Searching from the second-to-last character skips the trailing slash, so "a/b/"
				// finds index 1 and becomes "a/", while "a/" finds none and becomes "".
				int slashIndex = activity.subPath.lastIndexOf('/', activity.subPath.length() - 2);
				if (slashIndex >= 0) {
					activity.subPath = activity.subPath.substring(0, slashIndex + 1);
				} else {
					activity.subPath = "";
				}
			} else {
				activity.subPath += activity.entries.get(position).get(0) + "/";
			}

			activity.reloadFiles();
		} else {
			activity.returnFile(position);
		}
	}

}
