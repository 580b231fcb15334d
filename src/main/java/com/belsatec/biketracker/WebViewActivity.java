/*
 * Shows a web page in a WebView hosted by a fragment. onPostCreate picks the start page from the
 * intent's page extra and loads an http address directly, or any other page as a file under the
 * tracker directory. Back presses step through the browser history until the start page is
 * reached. The options menu is kept so the back item can be shown or hidden from outside.
 */
package com.belsatec.biketracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewActivity extends Activity {

    private Menu optionsMenu = null;
    /**
     * Does nothing until onCreateOptionsMenu has stored the menu, or when the menu has no back
     * item.
     */
    static void setBackVisible(WebViewActivity activity, boolean isVisible) {

        if (activity.optionsMenu != null) {
            MenuItem backItem = activity.optionsMenu.findItem(R.id.action_back);
            if (backItem != null) {
                backItem.setVisible(isVisible);
            }
        }
    }
	String startPage = "index.htm";

    @Override
	public void onBackPressed() {

        WebView browser = (WebView) findViewById(R.id.webView);

		// For an http start page, or once the current URL ends with the start page, back leaves
		// the activity; otherwise it goes back one page. For example, with start page index.htm, a
		// current URL ending in help.htm goes back.
		if (startPage.startsWith("http") || browser.getUrl().endsWith(startPage)) {
			super.onBackPressed();
		} else {
			browser.goBack();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);

        // Adds the fragment only on first creation; on recreation the fragment manager restores
        // it.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new WebViewFragment())
                    .commit();
        }
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.web_view, menu);

        optionsMenu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Home leaves the activity at once, while the back item walks the page history.
        if (id == android.R.id.home) {
            super.onBackPressed();
        } else if (id == R.id.action_back) {
            onBackPressed();
        }

        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        WebView browser = (WebView) findViewById(R.id.webView);
        browser.setWebViewClient(new WebViewPageClient(this));
        browser.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        browser.getSettings().setAllowFileAccess(true);

		Intent intent = getIntent();
		if (intent.hasExtra("page")) {
			startPage = intent.getStringExtra("page");
		}
		if (startPage.startsWith("http")) {
			browser.loadUrl(startPage);
        } else {
			browser.loadUrl("file://" + AppPaths.trackerDir + startPage);
        }
		super.onPostCreate(savedInstanceState);
    }
}
