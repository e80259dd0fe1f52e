/*
 * Checks the renderer as the game drives it: surface creation and resize reaching the engine,
 * frames that render only after endVideo(), texture lookup across bundled assets, downloads and
 * private files with padding to powers of two, the DeviceResolutionManager screen-shape helpers,
 * and a portrait game's axes. Tests run GL work through GLStandIn and engine work through
 * engine(), then read native calls back from engineLog().
 */
package com.fennenia.framework;

import static com.fennenia.framework.DeviceResolutionManager.*;
import static org.junit.Assert.*;

import android.widget.AbsoluteLayout;

import com.fennenia.example.ExampleGame;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class RenderTest extends GameTestBase
{
	public static class Tall extends ExampleGame
	{
		@Override
		public boolean IsPortrait()
		{
			return true;
		}
	}

	int renders()
	{
		// Splitting on the marker leaves one more piece than there are matches. Each logged call
		// ends in a newline, so no trailing piece is dropped.
		return engineLog().split("nativeRender").length - 1;
	}

	@Test
	public void surfaceInitsAndResizesThenFramesRenderOnceInitializedAndASecondSurfaceAsksExit()
	{
		game = Robolectric.buildActivity(ExampleGame.class).setup().get();
		GLStandIn.surface(game, gl);
		idle();
		// Init comes before resize. The resize carries the 1136x640 design size and its 1.125
		// scale, not the view's pixel size.
		assertTrue(engineLog().endsWith("nativeInit()\nnativeResize(1136, 640, 1.125)\n"));
		assertNotNull(renderer().mTextureManager);
		int[] updates = { 0 };
		renderer().mSoundManager = new MediaplayerManager(game)
		{
			public void Update()
			{
				updates[0]++;
			}
		};
		GLStandIn.frames(game, gl, 1);
		// Before the video ends, a frame neither renders nor updates sound. The sum is zero only
		// when both are.
		assertEquals(0, renders() + updates[0]);
		endVideo();
		GLStandIn.frames(game, gl, 2);
		assertEquals(2, renders());
		assertEquals(2, updates[0]);

		// A second onSurfaceCreated posts MSG_EXIT_GAME instead of calling nativeInit again. The
		// message is removed at once so the activity does not act on it later.
		GLStandIn.onGLThread(game, () -> renderer().onSurfaceCreated(gl, null));
		assertTrue(game.MsgHandler().hasMessages(DDMActivity.MSG_EXIT_GAME));
		game.MsgHandler().removeMessages(DDMActivity.MSG_EXIT_GAME);
		assertEquals(1, engineLog().split("nativeInit").length - 1);
	}

	static void png(String path, int w, int h) throws Exception
	{
		new File(path).getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", new File(path));
	}

	/**
	 * A leading + or - is stripped from each name and passed to GetTexture as true or false. All
	 * lookups run in one engine() call, and the results keep the order of the names.
	 */
	int[][] textures(String... names)
	{
		int[][] t = new int[names.length][];
		engine(() -> {
			for (int i = 0; i < names.length; i++)
				t[i] = renderer().GetTexture(names[i].substring(1), names[i].startsWith("+"));
		});
		return t;
	}

	@Test
	public void texturesTakeDeviceArtFromAssetsDownloadsOrPrivateFilesPaddedToPowersOfTwo() throws Exception
	{
		start();
		png(game.GetDownloadFolder() + "/icn_med_paint-ip5.png", 100, 60);
		png(game.getFilesDir() + "/icn_med_paint-ip5.png", 50, 30);
		png(game.getFilesDir() + "/solo@2x.png", 30, 20);
		int[][] t = textures("+icn_med_music.png", "+icn_med_paint.png", "+so lo.png", "-icn_med_music@2x.png", "-icn_med_music.png", "+none.png");
		// Texture ids vary, so the first number is replaced by 1. The rest are width, height,
		// padded width and padded height, all 64 for the bundled icon.
		assertEquals("[1, 64, 64, 64, 64]", Arrays.toString(t[0]).replaceFirst("\\d+", "1"));
		// The 100x60 download copy is taken over the 50x30 private one, and is padded to 128x64.
		assertEquals("[100, 60, 128, 64]", Arrays.toString(Arrays.copyOfRange(t[1], 1, 5)));
		assertEquals("[30, 20, 32, 32]", Arrays.toString(Arrays.copyOfRange(t[2], 1, 5)));
		assertEquals(64, t[3][1]);
		assertArrayEquals(new int[5], t[4]);
		assertArrayEquals(new int[5], t[5]);
		assertTrue(t[0][0] > 0 && t[1][0] > t[0][0] && t[2][0] > t[1][0]);
		boolean[] exist = new boolean[2];
		engine(() -> {
			exist[0] = renderer().IsTextureExist("icn_med_k kids.png");
			exist[1] = renderer().IsTextureExist("none.png");
		});
		assertEquals("[true, false]", Arrays.toString(exist));

		// Plain phone art, found in downloads or private files, is half-size and doubled.
		png(game.GetDownloadFolder() + "/half.png", 20, 10);
		png(game.getFilesDir() + "/phone.png", 20, 10);
		t = textures("+half.png", "+phone.png");
		engine(() -> renderer().mTextureManager.OnSizeChanged(1));
		int[][] phone = textures("+half.png");
		assertEquals("[40, 40, 40]", Arrays.toString(new int[] { t[0][1], t[1][1], phone[0][1] }));
	}

	@Test
	public void npotExtensionKeepsSizesAndMaxTextureSizeClamps() throws Exception
	{
		GLStandIn.extensions = "GL_APPLE_texture_2D_limited_npot";
		GLStandIn.maxTextureSize = 64;
		try
		{
			start();
			png(game.GetDownloadFolder() + "/big-ip5.png", 100, 60);
			// With the limited-npot extension nothing is rounded up. The 60 height stays, and the
			// 100 width is clamped to the 64 maximum.
			assertEquals("[100, 60, 64, 60]", Arrays.toString(Arrays.copyOfRange(textures("+big.png")[0], 1, 5)));
		}
		finally
		{
			GLStandIn.extensions = "GL_OES_framebuffer_object";
			GLStandIn.maxTextureSize = 2048;
		}
	}

	@Test
	public void screenShapeGetsNearestDesignScaledToFit()
	{
		// long, short, type, scale, scaled width, scaled height
		float[][] shapes = { { 1024, 768, 2, .5f, 1024, 768 }, { 1440, 960, 1, 1.5f, 1440, 960 },
				{ 1920, 1080, 3, 1.6875f, 1917, 1080 }, { 1280, 800, 1, 1.25f, 1200, 800 }, { 2560, 1080, 3, 1.6875f, 1917, 1080 } };
		// Each scale fits a design inside the screen. 1280x800 is nearest type 1, whose rows imply
		// a 960x640 design, and 800 / 640 = 1.25 gives 1200x800. 2560x1080 maps to type 3, whose
		// 1136x640 design at 1080 / 640 = 1.6875 gives 1917x1080.
		for (float[] s : shapes)
		{
			int type = FindDeviceType((int) s[0], (int) s[1]);
			float scale = GetScaleForType((int) s[0], (int) s[1], type);
			assertEquals(s[2], type, 0);
			assertEquals(s[3], scale, 1e-4);
			assertEquals(s[4], GetScaledWidth((int) s[0], type, scale), 0);
			assertEquals(s[5], GetScaledHeight((int) s[1], type, scale), 0);
		}
		assertEquals("-ipad", GetSuffixForType(2));
	}

	@Test
	@Config(qualifiers = "w720dp-h1280dp-port-mdpi")
	public void portraitGameSwapsAxes()
	{
		game = Robolectric.buildActivity(Tall.class).setup().get();
		endVideo();
		GLStandIn.surface(game, gl);
		idle();
		AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) GLStandIn.view(game).getLayoutParams();
		assertEquals(3, game.GetDeviceType());
		// The 640x1136 portrait design at 1.125 is 720x1278, centred with (1280 - 1278) / 2 = 1
		// pixel above it.
		assertEquals("720 1278 0 1", p.width + " " + p.height + " " + p.x + " " + p.y);
		assertTrue(game.Initialized());
		assertTrue(engineLog().contains("nativeResize(640, 1136, 1.125)"));
	}
}
