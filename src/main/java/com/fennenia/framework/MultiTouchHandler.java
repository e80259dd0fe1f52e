/*
 * Keeps the first finger's pointer id from each ACTION_DOWN so that reported can drop every other
 * finger when multi-touch is off; every event is consumed.
 */
package com.fennenia.framework;

import android.view.MotionEvent;

/**
 * Turns MotionEvents into begin, move and end calls, one per finger, with the pointer id as the
 * finger index. With multi-touch off only the first finger down is reported.
 */
public class MultiTouchHandler
{
	MultiTouchListener mListener;
	boolean mMultiTouchEnabled = true;
	/**
	 * -1 until the first ACTION_DOWN; each new gesture overwrites it.
	 */
	int mFirstPointerId = -1;
	
	public MultiTouchHandler(MultiTouchListener listener)
	{
		mListener = listener;
	}
	
	public void SetMultiTouchEnabled(boolean enable)
	{
		mMultiTouchEnabled = enable;
	}
	
	boolean reported(int pointerId)
	{
		return mMultiTouchEnabled || pointerId == mFirstPointerId;
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
		int index = event.getActionIndex();
		int id = event.getPointerId(index);
		int x = (int) event.getX(index);
		int y = (int) event.getY(index);
		switch (event.getActionMasked())
		{
		// No break: the first finger records its id, then takes the pointer-down path like any
		// other.
		case MotionEvent.ACTION_DOWN:
			mFirstPointerId = id;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (reported(id))
				mListener.OnTouchBegin(x, y, id);
			break;
		case MotionEvent.ACTION_MOVE:
			// A move event carries every finger still down, so each is checked; e.g. with
			// multi-touch off and fingers 0 and 1 down, only finger 0 moves.
			for (int i = 0; i < event.getPointerCount(); i++)
			{
				if (reported(event.getPointerId(i)))
					mListener.OnTouchMove((int) event.getX(i), (int) event.getY(i), event.getPointerId(i));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			if (reported(id))
				mListener.OnTouchEnd(x, y, id);
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancel ends every reported finger at its position in the event, so no begin is
			// left without an end.
			for (int i = 0; i < event.getPointerCount(); i++)
			{
				if (reported(event.getPointerId(i)))
					mListener.OnTouchEnd((int) event.getX(i), (int) event.getY(i), event.getPointerId(i));
			}
			break;
		default:
			break;
		}
		return true;
	}
}
