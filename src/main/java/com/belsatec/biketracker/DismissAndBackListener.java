/*
 * Dismisses a dialog and runs the owner's back handling again with skipPrompt set.
 */
package com.belsatec.biketracker;

import android.app.AlertDialog;
import android.view.View;

class DismissAndBackListener implements View.OnClickListener {
    final ListActivityBase owner;
    final AlertDialog dialog;

    DismissAndBackListener(ListActivityBase owner, AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    public void onClick(View v) {
        dialog.dismiss();
        // The flag is set before onBackPressed, so it is already true during that call.
        PreferenceEditorActivity.skipPrompt = true;
        owner.onBackPressed();
    }
}
