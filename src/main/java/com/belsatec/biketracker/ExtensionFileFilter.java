/*
 * Filters a FileListActivity listing: directories pass according to the activity's folders flag,
 * and files pass by extension.
 */
package com.belsatec.biketracker;

import java.io.File;
import java.io.FileFilter;

class ExtensionFileFilter implements FileFilter {
    final FileListActivity activity;

    ExtensionFileFilter(FileListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return activity.folders;
        }
        final String ext = activity.extension;
        String filename = file.getPath();
        // Takes the text after the last dot in the whole path, lowercases it, and compares it
        // exactly with activity.extension; for example, "Ride.GPX" yields "gpx".
        return filename.substring(filename.lastIndexOf(".") + 1).toLowerCase().equals(ext);
    }
}
