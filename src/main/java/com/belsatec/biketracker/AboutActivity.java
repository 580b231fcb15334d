/*
 * Shows the about screen. onCreate sets the layout and title. Each onResume fills the version text
 * from the installed package's version name and the build date text from a fixed string. No
 * options menu is shown.
 */
package com.belsatec.biketracker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import app.base.core.util.Util;

public class AboutActivity extends Activity {

    public static boolean aboutEnabled = false;
    public static boolean aboutActive = false;
    private String buildDate = "23-Mar-2021";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle("Bike Tracker");
    }

    @Override
    protected void onResume() {
        TextView version = (TextView) findViewById(R.id.textVersion);
        TextView builddate = (TextView) findViewById(R.id.textBuildDate);
        try {
            // If the package lookup throws, both texts keep their layout defaults, because the
            // build date is also set inside this try.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            version.setText(Util.format("Version %0", versionName));
            builddate.setText("Build Date: " + buildDate);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being displayed.
        return false;
    }
}
