package com.belsatec.biketracker;

import android.view.MotionEvent;
import android.view.View;

class ReorderTouchListener implements View.OnTouchListener
{
    final ListActivityBase adapter;
    final int handleFraction;


    ReorderTouchListener(ListActivityBase adapter, int handleFraction)
    {
        this.adapter = adapter;
        this.handleFraction = handleFraction;
    }


    public boolean onTouch(View v, MotionEvent event)
    {
        boolean result = false;

        v.performClick();

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                int touchScreenX = adapter.listView.getWidth() - (adapter.listView.getWidth() / handleFraction);

                if (((int)event.getRawX()) >= touchScreenX)
                {
                    int itemIndex = ListActivityBase.findItemAt(adapter, (int)event.getX(), (int)event.getY());
                    adapter.resultCode = itemIndex;
                    adapter.onItemRemoved(adapter.resultCode);
                    adapter.adapter.notifyDataSetChanged();
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            {
                if (adapter.resultCode >= 0)
                {
                    adapter.onItemAdded(adapter.resultCode);
                    adapter.adapter.notifyDataSetChanged();
                    adapter.resultCode = -1;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                if (adapter.resultCode >= 0)
                {
                    int itemIndex = ListActivityBase.findItemAt(adapter, (int)event.getX(), (int)event.getY());

                    if ((adapter.animationDone) && (itemIndex != adapter.resultCode) && (itemIndex >= 0))
                    {
                        adapter.swapItems(adapter.resultCode, itemIndex);
                        adapter.resultCode = itemIndex;
                    }

                    result = true;
                }
                break;
            }
        }

        return result;
    }
}
