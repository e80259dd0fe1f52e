/*
 * Shared launch and threading helpers for the game's Robolectric tests. A test calls start(), or
 * builds its own activity and repeats its steps, then drives the renderer through engine().
 * engine() runs the work on the GL thread and drains the main looper afterwards. System.out is
 * redirected into engineOut around every test, so engineLog() can be searched for native calls.
 */
package com.fennenia.framework;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.VideoView;

import com.fennenia.example.ExampleGame;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.khronos.opengles.GL10;

/**
 * Starts the example game as the example run does, and keeps what the engine stand-in prints.
 * All tests share one graphics mode: the engine library loads into one Robolectric sandbox only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameTestBase
{
	/**
	 * Set only by start(); tests that build another activity class leave it null.
	 */
	protected ActivityController<ExampleGame> controller;
	protected DDMActivity game;
	protected GL10 gl = GLStandIn.gl();
	ByteArrayOutputStream engineOut = new ByteArrayOutputStream();
	/**
	 * Taken when the instance is built, before captureEngine replaces System.out, so releaseEngine
	 * can restore it.
	 */
	PrintStream systemOut = System.out;

	@Before
	public void captureEngine()
	{
		// Autoflush makes each println land in the buffer at once.
		System.setOut(new PrintStream(engineOut, true));
	}

	@After
	public void releaseEngine()
	{
		System.setOut(systemOut);
	}

	/** Launches the game, ends its loading video and gives it the GL surface. */
	protected DDMActivity start()
	{
		controller = Robolectric.buildActivity(ExampleGame.class).setup();
		game = controller.get();
		endVideo();
		GLStandIn.surface(game, gl);
		idle();
		return game;
	}

	protected void endVideo()
	{
		VideoView video = game.findViewById(R.id.videoView);
		// Fires the loading video's completion listener directly with no player, ending the video
		// as if it had played through.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
	}

	protected DDMRenderer renderer()
	{
		return game.Render();
	}

	/** Runs the task as the engine does, on the GL thread, then lets the UI thread catch up. */
	protected void engine(Runnable task)
	{
		GLStandIn.onGLThread(game, task);
		idle();
	}

	/**
	 * Drains queued main-thread work first, then passes an empty task through the GL thread, so
	 * work the UI thread posted there has run before the test checks.
	 */
	protected void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
		GLStandIn.onGLThread(game, () -> {});
	}

	/** What the engine stand-in printed so far. */
	protected String engineLog()
	{
		return engineOut.toString();
	}
}
