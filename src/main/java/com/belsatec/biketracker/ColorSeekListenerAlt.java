package com.belsatec.biketracker;

import android.widget.SeekBar;

class ColorSeekListenerAlt implements SeekBar.OnSeekBarChangeListener {

    ColorSeekListenerAlt(ColorPreference preference) {
        this.preference = preference;
    }
    
    final ColorPreference preference;
   
    public void onStartTrackingTouch(SeekBar seek) {
    }
    public void onStopTrackingTouch(SeekBar seek) {
    }
    /**
     * Refreshes the colour box on every progress change, whether the user or code moved the bar.
     */
    public void onProgressChanged(SeekBar seek, int unused, boolean wasUser) {
        preference.updateColorBox();
    }
}
