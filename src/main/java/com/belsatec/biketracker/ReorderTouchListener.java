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
                    adapter.result = itemIndex;
                    adapter.onItemRemoved(adapter.result);
                    adapter.adapter.notifyDataSetChanged();
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            {
                if (adapter.result >= 0)
                {
                    adapter.onItemAdded(adapter.result);
                    adapter.adapter.notifyDataSetChanged();
                    adapter.result = -1;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                if (adapter.result >= 0)
                {
                    int itemIndex = ListActivityBase.findItemAt(adapter, (int)event.getX(), (int)event.getY());

                    if ((adapter.animating) && (itemIndex != adapter.result) && (itemIndex >= 0))
                    {
                        adapter.swapItems(adapter.result, itemIndex);
                        adapter.result = itemIndex;
                    }

                    result = true;
                }
                break;
            }
        }

        return result;
    }
}
