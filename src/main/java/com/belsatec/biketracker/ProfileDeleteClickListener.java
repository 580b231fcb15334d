package com.belsatec.biketracker;

import android.app.AlertDialog;
import android.view.View;

class ProfileDeleteClickListener implements View.OnClickListener {

    final ProfileActivity activity;
    final AlertDialog dialog;
    final int id;

    ProfileDeleteClickListener(ProfileActivity act, AlertDialog d, int profileId) {
        activity = act;
        dialog = d;
        id = profileId;
    }

    @Override
    public void onClick(View v) {
        // The dialog closes first. The store entry is removed by the given id, and the list
        // row at sel, before the adapter is notified.
        dialog.dismiss();

        activity.profiles.removeById(id);
        activity.items.remove(activity.sel);
        activity.adapter.notifyDataSetChanged();
        activity.setEditing(true);
    }
}
