/*
 * Drives the example game through its start-up under Robolectric and prints what it sees; it
 * asserts nothing, so it passes unless something throws.
 */
package com.fennenia.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.VideoView;

import com.fennenia.framework.GLStandIn;
import com.fennenia.framework.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import javax.microedition.khronos.opengles.GL10;

/**
 * Starts the example game as the host does, on a landscape 1280x720 screen: the activity is
 * launched, its loading video ends as the media player reports it, and the GL stand-in gives the
 * surface and a few frames. The engine stand-in prints what reaches it; this prints the
 * activity's state. Run it with: mvn -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun
{
	@Test
	public void start()
	{
		// setup runs create, start and resume, so the activity's views exist before findViewById
		// is called.
		ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
		VideoView loading = game.findViewById(R.id.videoView);
		System.out.println("loading video: " + shadowOf(loading).getVideoURIString());
		// Calling the completion listener with no player ends the loading video, as the media
		// player would at the end of playback.
		shadowOf(loading).getOnCompletionListener().onCompletion(null);

		GL10 gl = GLStandIn.gl();
		GLStandIn.surface(game, gl);
		// Runs the tasks pending on the main looper before any frame is given, so the activity has
		// handled whatever the surface setup posted.
		shadowOf(Looper.getMainLooper()).idle();
		GLStandIn.frames(game, gl, 3);

		System.out.println("device type " + game.GetDeviceType() + ", scale " + game.mScaleOfGame
				+ ", initialized " + game.Initialized());
	}
}
