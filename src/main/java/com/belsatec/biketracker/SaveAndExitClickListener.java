/*
 * Handles the Save & Exit button: closes the dialog, sets skipPrompt, then calls onBackPressed,
 * which with skipPrompt set skips the prompt and leaves through handleExit.
 */
package com.belsatec.biketracker;

import android.app.AlertDialog;
import android.view.View;

class SaveAndExitClickListener implements View.OnClickListener {
    
    final PreferenceEditorActivity editor;
    final AlertDialog dialog;

    SaveAndExitClickListener(PreferenceEditorActivity editor, AlertDialog dialog) {
        this.editor = editor;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        // skipPrompt is static and stays set, so any editor's onResume while it is true also backs
        // out.
        PreferenceEditorActivity.skipPrompt = true;
        editor.onBackPressed();
    }
    
}
