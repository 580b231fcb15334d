/*
 * Click handler that opens the help guide page in the web view activity, passing its address under
 * the "page" key, then closes the dialog.
 */
package com.belsatec.biketracker;

import android.app.AlertDialog;
import android.view.View;

import java.util.HashMap;

class HelpLinkClickListener implements View.OnClickListener {
    
    final MainActivity activity;
    final AlertDialog dialog;

    HelpLinkClickListener(MainActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog =dialog;
    }

    @Override
    public void onClick(View v) {
        HashMap<String, String> args = new HashMap<String, String>(1);
        args.put("page", "http://help.example/guide");
        // 1352 is passed as the request code for the launched activity.
        activity.launchActivity(WebViewActivity.class, 1352, args);
        dialog.dismiss();
    }

}
