/*
 * Wraps map content in a frame that watches touches without consuming them. It times each press
 * from ACTION_DOWN to ACTION_UP and, when the press lasted over 50 ms, asks the owning MapActivity
 * to rebuild its options menu. Every event then goes on to normal dispatch.
 */
package com.belsatec.biketracker;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapTouchLayout extends FrameLayout
{

	private long lastTouchTime = 0;
	private MapActivity mapActivity;
	
	public MapTouchLayout(Context ctx)
	{
		super(ctx);
		try
		{
			// The context must be the MapActivity itself; any other context throws a
			// ClassCastException.
			mapActivity = (MapActivity) ctx;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(ctx.toString() + 
					" must implement UpdateMapAfterUserInterection");
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		switch (ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				lastTouchTime = SystemClock.uptimeMillis();
				break;
			case MotionEvent.ACTION_UP:
				long currentTime = SystemClock.uptimeMillis();
				// Example: a press going down at 1000 ms and up at 1030 ms lasts 30 ms, so the
				// menu is left alone; if it comes up at 1080 ms, the menu is refreshed.
				if (currentTime - lastTouchTime > 50)
				{
					mapActivity.invalidateOptionsMenu();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_MOVE:
			default:
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

}
