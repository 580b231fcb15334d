package com.belsatec.biketracker;

import android.app.AlertDialog;
import android.view.View;

class ProfileDeleteClickListener implements View.OnClickListener {

    final ProfileActivity activity;
    final AlertDialog dialog;
    final int position;

    ProfileDeleteClickListener(ProfileActivity act, AlertDialog d, int pos) {
        activity = act;
        dialog = d;
        position = pos;
    }

    @Override
    public void onClick(View v) {
        // The dialog closes first. The store entry is removed by the given position, and the list
        // row at selectedPosition, before the adapter is notified.
        dialog.dismiss();

        activity.profiles.removeById(position);
        activity.items.remove(activity.sel);
        activity.adapter.notifyDataSetChanged();
        activity.setEditing(true);
    }
}
