package com.belsatec.biketracker;

import android.content.DialogInterface;

/**
 * Dialog button handler that ends the whole process with System.exit(0), whichever button was
 * pressed.
 */
class MainExitListener implements android.content.DialogInterface.OnClickListener {
    
    MainExitListener(MainActivity activity) {
    }
    
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        System.exit(0);
    }
}
