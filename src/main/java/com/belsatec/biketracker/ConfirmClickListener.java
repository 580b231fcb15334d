/*
 * Handles a confirm button: dismisses the dialog, sets static state in PreferenceEditorActivity,
 * and runs the owner's default back navigation.
 */
package com.belsatec.biketracker;

import android.app.AlertDialog;
import android.view.View;

class ConfirmClickListener implements View.OnClickListener {
    final ListActivityBase owner;
    final AlertDialog dialog;

    ConfirmClickListener(ListActivityBase owner, AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    public void onClick(View v) {
        dialog.dismiss();
        PreferenceEditorActivity.singleBack = true;
        final int lastIndex = PreferenceEditorActivity.pendingCount - 1;
        // Clamps pendingIndex into 0..pendingCount-1, so pendingCount 3 with pendingIndex 5 gives
        // 2; with pendingCount 0 the index becomes -1.
        if (PreferenceEditorActivity.pendingIndex < 0 || PreferenceEditorActivity.pendingIndex > lastIndex) {
            PreferenceEditorActivity.pendingIndex = lastIndex;
        }
        owner.superBackPressed();
    }
}
