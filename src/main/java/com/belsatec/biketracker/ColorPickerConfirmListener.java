/*
 * Closes the color picker by building one color from the preference's three seek bars, storing it
 * as an int and dismissing the preference's dialog.
 */
package com.belsatec.biketracker;

import android.graphics.Color;
import android.view.View;

/** Close color picker confirming changes */
class ColorPickerConfirmListener implements View.OnClickListener {
    
    final ColorPreference preference;

    ColorPickerConfirmListener(ColorPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onClick(View v) {
        // Alpha is fixed at 255, so the stored color is opaque; each bar's progress becomes its
        // channel, e.g. 255, 128, 0 gives an orange.
        int value = Color.argb( 255,
                preference.redSeekBar.getProgress(), preference.greenSeekBar.getProgress(), preference.blueSeekBar.getProgress() );
        preference.persistInt(value);
        preference.getDialog().dismiss();
    }
    
}
