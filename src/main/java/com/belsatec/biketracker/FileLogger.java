package com.belsatec.biketracker;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * The debug log: appends lines to a .log file under AppPaths.trackerDir. Every call does nothing
 * until startLog has named the file, write errors are dropped, and any thread may call it.
 */
public class FileLogger {
    private File file = null;

    public synchronized void startLog(String fileName) {
        file = new File(AppPaths.trackerDir, fileName);
        file.getParentFile().mkdirs();
    }

    public void write(String text) {
        append(text, null);
    }

    public void writeLine(String text) {
        append(text, null);
    }

    public void logException(String message, Exception ex) {
        append(message, ex);
    }

    private synchronized void append(String text, Exception ex) {
        if (file == null)
            return;
        try {
            PrintWriter out = new PrintWriter(new FileWriter(file, true));
            out.println(text);
            if (ex != null)
                ex.printStackTrace(out);
            out.close();
        } catch (Exception other) { /* The log must never break its caller */ }
    }
}
