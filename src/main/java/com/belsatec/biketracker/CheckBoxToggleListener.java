package com.belsatec.biketracker;

import android.view.View;

/**
 * Click handler that calls the adapter's setRowChecked with the inverse of the row check box's
 * current state, so checked becomes unchecked and back.
 */
class CheckBoxToggleListener implements View.OnClickListener {
    
    CheckBoxToggleListener(QuietAppsAdapter adapter, CheckBoxRowHolder row) {
        this.adapter = adapter;
        this.row = row;
    }
    
    final QuietAppsAdapter adapter;
    final CheckBoxRowHolder row;

    @Override
    public void onClick(View v) {
        QuietAppsAdapter.setRowChecked(adapter, row, !row.checkBox.isChecked());
    }
    
}
