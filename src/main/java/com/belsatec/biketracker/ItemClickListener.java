/*
 * Forwards list item clicks to the owning list activity.
 */
package com.belsatec.biketracker;

import android.view.View;
import android.widget.AdapterView;

@SuppressWarnings("Convert2Lambda")
class ItemClickListener implements AdapterView.OnItemClickListener
{
    final ListActivityBase owner;


    ItemClickListener(ListActivityBase owner)
    {
        this.owner = owner;
    }


    public void onItemClick(AdapterView parent, View view, int position, long rowId)
    {
        // The position is stored on the owner before onItemClicked runs, so it is current inside
        // the handler.
        owner.clickedPosition = position;
        owner.onItemClicked(position);
    }
}
