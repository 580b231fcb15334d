package com.belsatec.biketracker;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Holds the activity so each finished page can set its back control. Any url ending with startPage
 * counts as the start page.
 */
class WebViewPageClient extends WebViewClient {

    final WebViewActivity activity;

    WebViewPageClient(WebViewActivity activity) {
        this.activity = activity;
    }

    // This method will be triggered when the Page for the given url has Finished loading
    @Override
    public void onPageFinished(WebView view, String url) {
        // Show the back control only when away from the start page
        WebViewActivity.setBackVisible(activity, !url.endsWith(activity.startPage));
        super.onPageFinished(view, url);
    }


}
