/*
 * Click handler that passes the row check box's current checked state to the adapter's static
 * setRowChecked for that row.
 */
package com.belsatec.biketracker;

import android.view.View;

class CheckBoxSetListener implements View.OnClickListener {
    
    CheckBoxSetListener(QuietAppsAdapter adapter, CheckBoxRowHolder row) {
        this.adapter = adapter;
        this.row = row;
    }
    
    final QuietAppsAdapter adapter;
    final CheckBoxRowHolder row;

    @Override
    public void onClick(View v) {
        QuietAppsAdapter.setRowChecked(adapter, row, row.checkBox.isChecked());
    }
    
}
