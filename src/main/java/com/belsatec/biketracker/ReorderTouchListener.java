/*
 * Drives drag-to-reorder on the owner's list: a press in the right-hand handle strip starts a
 * drag, moves swap the dragged row with the row under the finger, and release or cancel ends it.
 * The drag state is owner.dragIndex, where a negative value means no drag is active.
 */
package com.belsatec.biketracker;

import android.view.MotionEvent;
import android.view.View;

class ReorderTouchListener implements View.OnTouchListener
{
    final ListActivityBase owner;
    final int handleFraction;


    ReorderTouchListener(ListActivityBase owner, int handleFraction)
    {
        this.owner = owner;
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
                // The handle strip is the rightmost 1/handleFraction of the list width; with width
                // 1000 and fraction 5 it starts at 800.
                int touchScreenX = owner.listView.getWidth() - (owner.listView.getWidth() / handleFraction);

                if (((int)event.getRawX()) >= touchScreenX)
                {
                    int itemIndex = ListActivityBase.findItemAt(owner, (int)event.getX(), (int)event.getY());
                    owner.dragIndex = itemIndex;
                    owner.onDragStarted(owner.dragIndex);
                    owner.adapter.notifyDataSetChanged();
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            {
                if (owner.dragIndex >= 0)
                {
                    owner.onDragEnded(owner.dragIndex);
                    owner.adapter.notifyDataSetChanged();
                    owner.dragIndex = -1;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                if (owner.dragIndex >= 0)
                {
                    int itemIndex = ListActivityBase.findItemAt(owner, (int)event.getX(), (int)event.getY());

                    // A swap waits until the previous animation has finished and needs a
                    // different, valid row; dragIndex then follows the moved item.
                    if ((owner.animationDone) && (itemIndex != owner.dragIndex) && (itemIndex >= 0))
                    {
                        owner.swapItems(owner.dragIndex, itemIndex);
                        owner.dragIndex = itemIndex;
                    }

                    // Move events are consumed only during a drag; otherwise false is returned and
                    // the list handles them itself.
                    result = true;
                }
                break;
            }
        }

        return result;
    }
}
