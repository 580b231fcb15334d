/*
 * Shows the tweak preferences screen and reloads the route tweak exceptions when the user leaves
 * with Back. The help menu item opens a help page in a web view through MainActivity.
 */
package com.belsatec.biketracker;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuItem;

import java.util.HashMap;

public class TweakActivity extends Activity {

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        // Display the fragment as the main content.
        FragmentManager mFragmentManager = getFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        // The fragment receives an empty argument bundle.
        PreferenceFragment mPrefsFragment = new TweaksPreferenceFragment();
        Bundle config = new Bundle();
        mPrefsFragment.setArguments(config);
        mFragmentTransaction.replace(android.R.id.content, mPrefsFragment);
        mFragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Reloads before leaving so edits made on this screen take effect in routing.
        RoutePoint.loadTweakExceptions();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        try {
            getMenuInflater().inflate(R.menu.help_only, menu);
        }
        catch (Exception ex) { }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected( int featureId, MenuItem item ) {
        int itemId = item.getItemId();
        // Opens the tweaks help page through MainActivity, which must be running; the item then
        // goes on to default handling.
        if (itemId == R.id.action_help) {
            HashMap<String, String> parameters = new HashMap<>( 1 );
            parameters.put( "page", "TBTTweaks.htm" );
            MainActivity.getInstance().launchActivity( WebViewActivity.class, 1352, parameters );
        }
        return super.onMenuItemSelected( featureId, item );
    }
}
