/*
 * Handles the Save & Back button of the save prompt: closes the dialog, sets singleBack, keeps the
 * shared pending index in range, then goes back.
 */
package com.belsatec.biketracker;

import android.app.AlertDialog;
import android.view.View;

class SaveAndBackClickListener implements View.OnClickListener {
    
    final PreferenceEditorActivity editor;
    final AlertDialog dialog;

    SaveAndBackClickListener(PreferenceEditorActivity editor, AlertDialog dialog) {
        this.editor = editor;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        PreferenceEditorActivity.singleBack = true;
        int lastIndex = PreferenceEditorActivity.pendingCount - 1;
        int startIndex = PreferenceEditorActivity.pendingIndex;
        // An unset (-1) or too large index moves to the last editor level; e.g. pendingCount 3
        // with pendingIndex -1 becomes 2.
        if (startIndex < 0 || startIndex > lastIndex) {
            // keep the pending index within the current editor levels
            PreferenceEditorActivity.pendingIndex = lastIndex;
        }
        // superBackPressed bypasses the overridden onBackPressed, so no second save prompt
        // appears.
        editor.superBackPressed();
    }

}
