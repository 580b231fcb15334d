/*
 * Handles the cancel button of a name-input dialog: hides the soft keyboard for the name field's
 * window, then cancels the dialog.
 */
package com.belsatec.biketracker;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class CancelInputListener implements View.OnClickListener {

    final EditText nameField;
    final AlertDialog dialog;

    CancelInputListener(FileListActivity activity, EditText nameField, AlertDialog dialog) {
        this.nameField = nameField;
        this.dialog = dialog;
    }

    public void onClick(View v) {
        final InputMethodManager imm = (InputMethodManager) AppPaths.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard with no extra condition, and the field's window token ties the
        // request to that window.
        imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
        dialog.cancel();
    }
}
