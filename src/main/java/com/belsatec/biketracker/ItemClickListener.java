package com.belsatec.biketracker;

import android.view.View;
import android.widget.AdapterView;

@SuppressWarnings("Convert2Lambda")
class ItemClickListener implements AdapterView.OnItemClickListener
{
    final ListActivityBase adapter;


    ItemClickListener(ListActivityBase adapter)
    {
        this.adapter = adapter;
    }


    public void onItemClick(AdapterView parent, View view, int position, long rowId)
    {
        adapter.myFlag = position;
        adapter.onItemDeleted(position);
    }
}
