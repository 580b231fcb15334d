/*
 * Holds references to one list row's check box and label views.
 */
package com.belsatec.biketracker;

import android.widget.CheckBox;
import android.widget.TextView;

class CheckBoxRowHolder {
    
    CheckBoxRowHolder(QuietAppsAdapter adapter, CheckBoxToggleListener handler) {
    }
    
    CheckBox checkBox;
    TextView label;
   
}
