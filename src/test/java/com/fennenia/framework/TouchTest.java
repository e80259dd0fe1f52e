/*
 * Sends built MotionEvents to the game's GL view and checks which nativeTouch calls reach the
 * engine log. Nothing arrives before the video ends, and each finger's begin, move and end carries
 * its pointer id. Cancel ends every finger, multi-touch off reports one finger, and the back key
 * goes through.
 */
package com.fennenia.framework;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.fennenia.example.ExampleGame;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TouchTest extends GameTestBase
{
	/** Pointers as id, x, y triples. */
	void touch(int action, int... pointers)
	{
		// Three ints per pointer, so any leftover ints at the end are ignored.
		int n = pointers.length / 3;
		PointerProperties[] props = new PointerProperties[n];
		PointerCoords[] coords = new PointerCoords[n];
		for (int i = 0; i < n; i++)
		{
			props[i] = new PointerProperties();
			props[i].id = pointers[3 * i];
			coords[i] = new PointerCoords();
			coords[i].x = pointers[3 * i + 1];
			coords[i].y = pointers[3 * i + 2];
		}
		// Times are 0 and precision 1, since only action, ids and coordinates matter here.
		GLStandIn.view(game).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	void twoFingersFirstLiftsFirst()
	{
		touch(ACTION_DOWN, 0, 10, 20);
		// Pointer index 1 is shifted into the action's index bits, so this down is for the second
		// finger.
		touch(ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 0, 10, 20, 1, 30, 40);
		touch(ACTION_MOVE, 0, 11, 21, 1, 31, 41);
		// With no index bits, the pointer index is 0, so the first finger lifts while the second
		// stays down.
		touch(ACTION_POINTER_UP, 0, 11, 21, 1, 31, 41);
		touch(ACTION_MOVE, 1, 32, 42);
		touch(ACTION_UP, 1, 33, 43);
		idle();
	}

	@Test
	public void touchesReachEngineByFingerIdOnlyAfterTheVideo()
	{
		game = Robolectric.buildActivity(ExampleGame.class).setup().get();
		GLStandIn.surface(game, gl);
		touch(ACTION_DOWN, 0, 5, 6);
		idle();
		// A touch before the video ends never reaches the engine.
		assertFalse(engineLog().contains("nativeTouch"));
		endVideo();
		twoFingersFirstLiftsFirst();
		touch(ACTION_DOWN, 0, 1, 2);
		touch(ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 0, 1, 2, 1, 3, 4);
		touch(ACTION_CANCEL, 0, 5, 6, 1, 7, 8);
		idle();
		// Cancel ends each finger still down, at the coordinates the cancel carries.
		assertTrue(engineLog().endsWith("1.125)\nnativeTouchBegin(10, 20, 0)\nnativeTouchBegin(30, 40, 1)\nnativeTouchMove(11, 21, 0)\n"
				+ "nativeTouchMove(31, 41, 1)\nnativeTouchEnd(11, 21, 0)\nnativeTouchMove(32, 42, 1)\nnativeTouchEnd(33, 43, 1)\n"
				+ "nativeTouchBegin(1, 2, 0)\nnativeTouchBegin(3, 4, 1)\nnativeTouchEnd(5, 6, 0)\nnativeTouchEnd(7, 8, 1)\n"));
	}

	@Test
	public void multiTouchOffReportsFirstFingerOnlyAndCancelEndsIt()
	{
		start();
		engine(() -> renderer().SetMultiTouchEnabled(false));
		twoFingersFirstLiftsFirst();
		touch(ACTION_DOWN, 2, 1, 2);
		touch(ACTION_CANCEL, 2, 3, 4);
		idle();
		// With multi-touch off, the second finger never appears, and a new finger with id 2 is
		// reported under that id.
		assertTrue(engineLog().endsWith("1.125)\nnativeTouchBegin(10, 20, 0)\nnativeTouchMove(11, 21, 0)\nnativeTouchEnd(11, 21, 0)\n"
				+ "nativeTouchBegin(1, 2, 2)\nnativeTouchEnd(3, 4, 2)\n"));
	}

	@Test
	public void backKeyWithNothingOverTheGameGoesToEngine()
	{
		start();
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle();
		assertTrue(engineLog().endsWith("1.125)\nnativeOnBackKey()\n"));
	}
}
