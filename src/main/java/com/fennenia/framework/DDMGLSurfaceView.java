/*
 * Wraps the GL view around a DDMRenderer made in the constructor and passes input and lifecycle
 * calls on to it. Touches, callbacks, the back key and exit go through queueEvent to run on the GL
 * thread. Pause, resume and network changes reach the renderer on the caller's thread.
 */
package com.fennenia.framework;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import java.util.concurrent.CountDownLatch;

/**
 * The game's GL view. Its renderer runs the engine on the GL thread, so every call into the
 * engine is queued there.
 */
public class DDMGLSurfaceView extends GLSurfaceView
{
	DDMRenderer mRenderer;
	boolean mTouchesBlocked = false;
	
	public DDMGLSurfaceView(Context context, DDMActivity activity)
	{
		super(context);
		mRenderer = new DDMRenderer(activity);
		setRenderer(mRenderer);
	}
	
	DDMRenderer Render()
	{
		return mRenderer;
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		// Blocked touches are still consumed, so they reach neither the renderer nor any view
		// beneath.
		if (mTouchesBlocked)
			return true;
		// The event is recycled once this returns, so the GL thread gets its own copy.
		final MotionEvent copy = MotionEvent.obtain(event);
		queueEvent(new Runnable()
		{
			public void run()
			{
				mRenderer.onTouchEvent(copy);
				copy.recycle();
			}
		});
		return true;
	}
	
	void blockTouches()
	{
		mTouchesBlocked = true;
	}
	
	void unblockTouches()
	{
		mTouchesBlocked = false;
	}
	
	void DoCallBack(int key)
	{
		DoCallBack(key, false);
	}
	
	/**
	 * The key is queued for the GL thread; the one-argument overload passes false for immediate
	 * dispatch.
	 */
	void DoCallBack(final int key, final boolean isDispatchImmediately)
	{
		queueEvent(new Runnable()
		{
			public void run()
			{
				mRenderer.DoCallBack(key, isDispatchImmediately);
			}
		});
	}
	
	void OnBackKey()
	{
		queueEvent(new Runnable()
		{
			public void run()
			{
				mRenderer.OnBackKey();
			}
		});
	}
	
	/**
	 * Waits for the engine to finish, since the process ends right after this returns.
	 */
	void OnExit()
	{
		// The latch counts down only after the renderer's OnExit has run; an interrupt ends the
		// wait early and this returns anyway.
		final CountDownLatch done = new CountDownLatch(1);
		queueEvent(new Runnable()
		{
			public void run()
			{
				mRenderer.OnExit();
				done.countDown();
			}
		});
		try
		{
			done.await();
		}
		catch (InterruptedException e)
		{
		}
	}
	
	@Override
	public void onPause()
	{
		// super.onPause pauses the GL thread before the renderer's own onPause runs; onResume
		// keeps the same order, starting the thread first.
		super.onPause();
		mRenderer.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		mRenderer.onResume();
	}
	
	void OnNetworkStatusChanged(boolean hasNet, String typeName)
	{
		mRenderer.OnNetworkStatusChanged(hasNet, typeName);
	}
}
