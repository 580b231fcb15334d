/*
 * Lazily adds a full-screen wait panel to the activity's content view and keeps a progress count
 * and target for it. ensureOverlay inflates and attaches the panel once, hidden; reset clears the
 * count and target and shows or hides the panel. saveState and restoreState carry the count,
 * target and visibility across activity recreation through a Bundle.
 */
package com.belsatec.biketracker;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.base.core.util.Util;

/** Manages a translucent overlay indicating ongoing background activity */
public class ProgressOverlay {
    private Activity activity = null;
    private View overlay = null; // progress spinner panel
    private TextView countView = null; // text overlay for progress spinner, shows progress count
    private int spinnerCount = 0; // active count
    private int spinnerMax = 0; // target count

    public ProgressOverlay(Activity parent) {
        activity = parent;
    }
    
    /**
     * Only the first call inflates and attaches the panel, starting it invisible; later calls
     * reuse it, so it is never added to the content view twice.
     */
    private boolean ensureOverlay() {
        if (overlay == null) {
            overlay = RelativeLayout.inflate(activity, R.layout.overlay_wait, null);
            countView = (TextView)overlay.findViewById(R.id.textProgressCount);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            activity.addContentView(overlay, params);
            overlay.setVisibility(View.INVISIBLE);
        }
        return overlay != null;
    }
    
    public void restoreState(Bundle state) {
        if (ensureOverlay()) {
            // restore progress spinner if visible
            spinnerCount = state.getInt("spinnerCount");
            spinnerMax = state.getInt("spinnerMax");
            boolean visible = state.getBoolean("spinnerVisibility");
            if (visible) {
                // The count text appears only when the target exceeds 1, filled from " %0 of %1 "
                // with count and target on a translucent black band; a target of 1 shows the panel
                // alone.
                if (spinnerMax > 1) {
                    countView.setVisibility(View.VISIBLE);
                    countView.setBackgroundColor(Color.argb(192, 0, 0, 0));
                    countView.setText( Util.format(" %0 of %1 ",spinnerCount,spinnerMax) );
                }
                overlay.setVisibility(View.VISIBLE);
            }
        }
    }
    
    public void saveState(Bundle state) {
        state.putInt("spinnerCount", spinnerCount);
        state.putInt("spinnerMax", spinnerMax);
        if (overlay != null) {
            // isShown is true only when the panel and all its ancestors are visible and attached
            // to a window, so that combined state is what gets saved.
            state.putBoolean("spinnerVisibility", overlay.isShown());
        } else {
            state.putBoolean("spinnerVisibility", false);
        }
    }
    
    /** Clear the progress overlay and show or hide it */
    public void reset(boolean show) {
        if (ensureOverlay()) {
            // Both counts and the text are cleared even when showing, so the panel reappears
            // without a stale count.
            spinnerCount = 0;
            spinnerMax = 0;
            countView.setText("");
            countView.setVisibility(View.INVISIBLE);
            if (show) {
                overlay.setVisibility(View.VISIBLE);
            } else {
                overlay.setVisibility(View.INVISIBLE);
            }
        }
    }

}
