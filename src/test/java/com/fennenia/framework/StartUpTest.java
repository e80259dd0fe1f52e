/*
 * Launches the example game and follows start-up. The window is fullscreen, and the GL view is
 * sized and centred for the nearest design. Once the video ends an image covers the game, and only
 * when the GL surface also exists does the game initialise. Then the video and images are gone,
 * the use count is 1 and a connectivity receiver is registered.
 */
package com.fennenia.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartUpTest extends GameTestBase
{
	@Test
	public void launchShowsGameViewAndVideoThenInitializesWhenBothAreDone()
	{
		controller = org.robolectric.Robolectric.buildActivity(com.fennenia.example.ExampleGame.class).setup();
		game = controller.get();
		assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		DDMGLSurfaceView view = GLStandIn.view(game);
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
		// 1280x720 is nearest the 1136x640 design, which fits at 1.125: 1278x720, centred.
		assertEquals(3, game.GetDeviceType());
		assertEquals(1278, params.width);
		assertEquals(720, params.height);
		assertEquals(1, params.x);
		assertNotNull(game.findViewById(R.id.videoView));

		endVideo();
		// The end of the video alone is not enough: without a surface the game stays
		// uninitialised, with an image on top.
		assertFalse(game.Initialized());
		assertTrue(game.absLayout.getChildAt(game.absLayout.getChildCount() - 1) instanceof ImageView);

		GLStandIn.surface(game, gl);
		idle();
		assertTrue(game.Initialized());
		assertNull(game.findViewById(R.id.videoView));
		for (int i = 0; i < game.absLayout.getChildCount(); i++)
			assertFalse(game.absLayout.getChildAt(i) instanceof ImageView);
		assertEquals(1, new PreferenceState(game).getUseCount());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(
				new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
	}
}
