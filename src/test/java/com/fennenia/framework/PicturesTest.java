/*
 * Checks the game's picture paths: album picks, camera shots with or without a crop activity,
 * decode limits, GL pixel grabs, file cropping and scaling, the in-game camera view, video
 * recording and the permission flow. Source images are blue with red left columns, so a pixel's
 * colour shows which part of a picture survived a crop. Completion is read from how often a
 * nativeDoCallBack line appears in the engine log.
 */
package com.fennenia.framework;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fennenia.example.ExampleGame;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class PicturesTest extends GameTestBase
{
	/**
	 * Fills the bitmap blue, then paints the leftmost redColumns columns red: index i walks
	 * redColumns × h pixels, at column i % redColumns and row i / redColumns. image(80, 40, 20)
	 * gives red columns 0 to 19 and blue columns 20 to 79.
	 */
	static Bitmap image(int w, int h, int redColumns)
	{
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		for (int i = 0; i < redColumns * h; i++)
			b.setPixel(i % redColumns, i / redColumns, Color.RED);
		return b;
	}

	/**
	 * Quality 100 keeps JPEG colours close enough for blue() to tell the parts apart.
	 */
	static File save(Bitmap b, File f) throws Exception
	{
		try (FileOutputStream out = new FileOutputStream(f))
		{
			b.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		return f;
	}

	File file(String name)
	{
		return new File(game.getFilesDir(), name);
	}

	/**
	 * Number of times callback key appears as finished, counted by the same split with limit -1.
	 */
	int calls(String key)
	{
		return engineLog().split(Pattern.quote("nativeDoCallBack(" + key + ", false)"), -1).length - 1;
	}

	/**
	 * Starts a capture with width and height both w and returns the activity the game started for
	 * a result; done and cancel are the callback ids.
	 */
	IntentForResult capture(boolean camera, int w, String target, int done, int cancel)
	{
		engine(() -> renderer().CapturePicture(camera, w, w, target, done, cancel));
		return shadowOf(game).getNextStartedActivityForResult();
	}

	/**
	 * Loose thresholds absorb colour shifts from JPEG and scaling.
	 */
	static boolean blue(int p)
	{
		return Color.blue(p) > 200 && Color.red(p) < 60;
	}

	// Pixels are read (r, 0x40, 0x80, 0xff) in row r; the host may swap red and blue.
	static int row(int p)
	{
		// Red plus blue is r + 0x80 whichever channel holds r: row 5 reads red 5 and blue 0x80, or
		// the swap, and both give 5.
		return Color.red(p) + Color.blue(p) - 0x80;
	}

	@Test
	public void albumPictureIsTurnedUprightScaledSavedAndReportedOnce() throws Exception
	{
		start();
		String target = file("pic.jpg").getPath();
		IntentForResult pick = capture(false, 100, target, 7, 8);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File src = save(image(200, 400, 1), file("a.jpg"));
		ExifInterface exif = new ExifInterface(src.getPath());
		// EXIF orientation 6 is a quarter turn, so the 200×400 source stands upright as 400×200
		// and is scaled to the width 100, giving 100×50.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		shadowOf(game).receiveResult(pick.intent, RESULT_OK, new Intent().setData(Uri.fromFile(src)));
		// A second result for the same request is ignored: callback 7 fires once and cancel 8
		// never.
		shadowOf(game).receiveResult(pick.intent, RESULT_CANCELED, null);
		idle();
		Bitmap out = BitmapFactory.decodeFile(target);
		assertEquals(100, out.getWidth());
		assertEquals(50, out.getHeight());
		assertEquals(1, calls("7"));
		assertEquals(0, calls("8"));

		pick = capture(false, 100, target, 7, 9);
		// Two cancels report cancel 9 once and leave the earlier done count unchanged.
		shadowOf(game).receiveResult(pick.intent, RESULT_CANCELED, null);
		shadowOf(game).receiveResult(pick.intent, RESULT_CANCELED, null);
		idle();
		assertEquals(1, calls("9"));
		assertEquals(1, calls("7"));
	}

	@Test
	public void decodeSamplesByTheRoundedFactorOfTheLongSideOver2048() throws Exception
	{
		start();
		// The long side over 2048, rounded, is the sample size: 4100 gives about 2.0, so 2 and a
		// width of 2050; 3000 gives 1.46, so 1 and the full width. A missing file decodes to null.
		assertEquals(2050, game.decodeBitmap(save(image(4100, 8, 1), file("b")).getPath()).getWidth());
		assertEquals(3000, game.decodeBitmap(save(image(3000, 8, 1), file("c")).getPath()).getWidth());
		assertNull(game.decodeBitmap(file("b").getPath() + "x"));
	}

	@Test
	public void cameraShotIsCroppedThenMovedOrCroppedInProcessWhenNoCropActivity() throws Exception
	{
		start();
		game.mExternalAppFolder = game.getCacheDir().getPath();
		String target = file("cam.jpg").getPath();
		IntentForResult shot = capture(true, 30, target, 11, 12);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		Uri shotUri = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The shot is written as the camera app would: an 80×40 image with red columns 0 to 19, at
		// the output URI.
		save(image(80, 40, 20), new File(shotUri.getPath()));
		// The camera, then the crop activity, cover the game: it stays, though in the background.
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(game.getPackageName(), 0, null);
		info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(game.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
		controller.pause().stop();
		// The result arrives while the game is stopped; the crop activity starts only after
		// restart and resume, and then the game is covered again.
		shadowOf(game).receiveResult(shot.intent, RESULT_OK, null);
		controller.restart().resume().pause().stop();
		IntentForResult crop = shadowOf(game).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(30, crop.intent.getIntExtra("outputX", 0));
		File cropped = new File(crop.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath());
		// The crop output is two marker bytes, so the move to the target can be checked byte for
		// byte.
		Files.write(cropped.toPath(), new byte[] { 1, 2 });
		shadowOf(game).receiveResult(crop.intent, RESULT_OK, null);
		controller.restart().resume();
		idle();
		// The cropped file is moved rather than copied, and callback 11 fires once.
		assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(file("cam.jpg").toPath()));
		assertFalse(cropped.exists());
		assertEquals(1, calls("11"));

		shot = capture(true, 30, target, 13, 14);
		// checkActivities makes unresolvable activities fail to start, so the game crops in
		// process. The 80×40 shot's centre square, columns 20 to 59, lies past the red columns and
		// is scaled to 30×30, so its left edge is blue.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(game).receiveResult(shot.intent, RESULT_OK, null);
		idle();
		Bitmap out = BitmapFactory.decodeFile(target);
		assertEquals(30, out.getWidth());
		assertEquals(30, out.getHeight());
		assertTrue(blue(out.getPixel(0, 15)));
		assertEquals(1, calls("13"));
		assertEquals(0, calls("14"));
	}

	@Test
	public void glPixelsFillSlotsAndFlippedPngAndImagesAreCroppedClampedAndScaled() throws Exception
	{
		start();
		GLStandIn.frames(game, gl, 1);
		String png = file("grab.jpg").getPath();
		save(image(100, 50, 80), file("in.jpg"));
		engine(() -> {
			// Slot 3 of chatterPixBitmaps gets an 8-pixel-wide bitmap whose row 5 holds read row
			// 5, so rows keep read order there.
			renderer().SaveGLPixelsToJpg(0, 0, 8, 6, 4, 3, "3");
			// The PNG is flipped vertically: of its three rows, the top holds read row 2 and the
			// bottom read row 0.
			renderer().SaveGLPixelsToPng(8, 6, 4, 3, png);
			// The crop at x 80, y -5, size 50×100 on the 100×50 source is clamped to the image,
			// leaving only the blue columns 80 to 99, then scaled to 10×25.
			renderer().CropAndScaleImage("/in.jpg", "out.png", 80, -5, 50, 100, 10, 25);
		});
		Bitmap slot = DDMRenderer.chatterPixBitmaps[3];
		assertEquals(8, slot.getWidth());
		assertEquals(5, row(slot.getPixel(0, 5)));
		BitmapFactory.Options o = new BitmapFactory.Options();
		Bitmap grab = BitmapFactory.decodeFile(png, o);
		assertEquals("image/png", o.outMimeType);
		assertEquals(3, grab.getHeight());
		assertEquals(2, row(grab.getPixel(0, 0)));
		assertEquals(0, row(grab.getPixel(3, 2)));
		Bitmap out = BitmapFactory.decodeFile(file("out.png").getPath());
		assertEquals(10, out.getWidth());
		assertEquals(25, out.getHeight());
		assertTrue(blue(out.getPixel(5, 12)));
	}

	/**
	 * Shadow camera whose takePicture hands the JPEG callback a 200×100 image at once, with no
	 * shutter or raw callback.
	 */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera
	{
		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			image(200, 100, 1).compress(Bitmap.CompressFormat.JPEG, 90, out);
			jpeg.onPictureTaken(out.toByteArray(), null);
		}
	}

	/**
	 * Game whose recorder is a proxy logging each call as its name plus arguments into the static
	 * calls list; methods returning int answer 5, others null.
	 */
	public static class Game extends ExampleGame
	{
		static List<String> calls = new ArrayList<>();

		@Override
		protected IVideoRecord CreateVideoRecord()
		{
			return (IVideoRecord) Proxy.newProxyInstance(IVideoRecord.class.getClassLoader(), new Class<?>[] { IVideoRecord.class }, (p, m, a) -> {
				calls.add(m.getName() + (a == null ? "" : Arrays.deepToString(a)));
				return m.getReturnType() == int.class ? 5 : null;
			});
		}

		@Override
		public String[] getRequiredPermissions()
		{
			return new String[] { Manifest.permission.CAMERA };
		}

		@Override
		protected boolean useExternalStorage()
		{
			return true;
		}
	}

	/**
	 * Same game with no required permissions, so nothing needs asking.
	 */
	public static class NoPermissionGame extends Game
	{
		@Override
		public String[] getRequiredPermissions()
		{
			return new String[0];
		}
	}

	/**
	 * Repeats start() for another activity class; controller is left unset.
	 */
	void launchGame(Class<? extends Game> type)
	{
		game = Robolectric.buildActivity(type).setup().get();
		endVideo();
		GLStandIn.surface(game, gl);
		idle();
	}

	static Camera.CameraInfo facing(int facing)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		return info;
	}

	@Test
	@Config(shadows = JpegCamera.class)
	public void cameraViewButtonsAreDebouncedPictureIsSavedOnceAndCamerasSwitch() throws Exception
	{
		// Camera 0 faces back and 1 front; the view opens the back camera first.
		ShadowCamera.addCameraInfo(0, facing(Camera.CameraInfo.CAMERA_FACING_BACK));
		ShadowCamera.addCameraInfo(1, facing(Camera.CameraInfo.CAMERA_FACING_FRONT));
		start();
		assertEquals(2, renderer().GetCameraCount());
		// Three buttons, each with a texture, a four-int rectangle and a callback id; the third
		// has id -1, so it gets no click listener.
		engine(() -> renderer().CreateCameraView(false, new int[3], new String[] { "textures/icn_med_paint@2x.png", "none", "none" },
				new int[] { 0, 0, 10, 10, 20, 0, 10, 10, 40, 0, 10, 10 }, new int[] { 21, 22, -1 }));
		DDMSquareCameraView view = game.mSquareCameraView;
		ViewGroup buttons = view.absLayout;
		assertNotNull(((BitmapDrawable) ((ImageView) buttons.getChildAt(0)).getDrawable()).getBitmap());
		assertFalse(buttons.getChildAt(2).hasOnClickListeners());
		long t0 = System.currentTimeMillis();
		// Two quick taps on button 0 and an immediate tap on button 1 give one callback 21 and
		// none for 22: one debounce window covers all buttons.
		buttons.getChildAt(0).performClick();
		buttons.getChildAt(0).performClick();
		buttons.getChildAt(1).performClick();
		idle();
		assertEquals(1, calls("21"));
		assertEquals(0, calls("22"));
		// Tapping button 1 until it fires, for at most 2 seconds, shows the window lasts longer
		// than 500 ms and that 22 then fires once.
		while (calls("22") == 0 && System.currentTimeMillis() - t0 < 2000)
		{
			buttons.getChildAt(1).performClick();
			idle();
		}
		assertTrue(System.currentTimeMillis() - t0 > 500);
		assertEquals(1, calls("22"));

		assertTrue(renderer().IsBackCamera());
		Camera back = view.GetCameraView().mCamera;
		// Switching releases the back camera and opens camera 1, the front one.
		engine(() -> renderer().SwitchCamera());
		assertTrue(renderer().IsFrontCamera());
		assertFalse(renderer().IsBackCamera());
		assertTrue(shadowOf(back).isReleased());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());

		String path = file("shot.jpg").getPath();
		// The shot is saved to path once and callback 23 fires once.
		engine(() -> renderer().TakeCurrentPicture(path, 23, false, 40, 40));
		assertEquals(45, BitmapFactory.decodeFile(path).getWidth());
		assertEquals(1, calls("23"));

		Camera front = view.GetCameraView().mCamera;
		// Destroying removes the container from its parent and releases the open camera.
		engine(() -> renderer().DestroyCameraView());
		assertNull(game.mSquareCameraView);
		assertNull(view.GetContainer().getParent());
		assertTrue(shadowOf(front).isReleased());

		// With only a front camera listed, a new view opens it even with no buttons.
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, facing(Camera.CameraInfo.CAMERA_FACING_FRONT));
		engine(() -> renderer().CreateCameraView(false, new int[0], new String[0], new int[0], new int[0]));
		assertTrue(renderer().IsFrontCamera());
	}

	@Test
	public void videoRecordCallsReachTheGamesRecorderWithOneReusedFrameBuffer()
	{
		launchGame(Game.class);
		Game.calls.clear();
		int[] started = new int[1];
		engine(() -> {
			// started keeps the proxy's 5 returned by StartVideoRecord.
			started[0] = renderer().StartVideoRecord("v.mp4", "a.wav", 32, 24);
			byte[] frame = renderer().GetFrameBuffer(2);
			frame[0] = 9;
			// While a buffer exists, a larger request returns the same array, so
			// RecordCurrentFrame passes the two-byte frame [9, 0]; after CloseVideoRecord a fresh
			// buffer of the asked size is made.
			assertSame(frame, renderer().GetFrameBuffer(8));
			renderer().BeginCurrentFrame();
			renderer().RecordCurrentFrame();
			renderer().EndCurrentFrame();
			renderer().CloseVideoRecord();
			assertEquals(8, renderer().GetFrameBuffer(8).length);
		});
		assertEquals(5, started[0]);
		assertEquals(Arrays.asList("StartVideoRecord[v.mp4, a.wav, 32, 24]", "BeginCurrentFrame",
				"RecordCurrentFrame[[9, 0]]", "EndCurrentFrame", "CloseVideoRecord"), Game.calls);
	}

	@Test
	public void missingPermissionsAreAskedLaterRetriedWhenRefusedThenFolderIsMade()
	{
		launchGame(NoPermissionGame.class);
		// With no permissions to ask, the request runs after a short delay on the main looper and
		// only creates the external folder.
		engine(() -> renderer().RequestAllPermissions());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertNull(shadowOf(game).getLastRequestedPermission());
		assertTrue(new File(game.mExternalAppFolder).isDirectory());

		launchGame(Game.class);
		// The request is posted, not sent at once; within 100 ms it asks for CAMERA.
		engine(() -> renderer().RequestAllPermissions());
		assertNull(shadowOf(game).getLastRequestedPermission());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.CAMERA }, asked.requestedPermissions);

		// A refusal (-1) shows a dialog whose second item is Quit; item 0 asks again with a new
		// request, and the folder is not made yet.
		game.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { -1 });
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Quit", shadowOf(dialog).getItems()[1]);
		shadowOf(dialog).clickOnItem(0);
		assertNotSame(asked, shadowOf(game).getLastRequestedPermission());
		assertNull(game.mExternalAppFolder);

		// Once the permission is granted, a result of 0 creates the folder.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		game.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { 0 });
		assertTrue(new File(game.mExternalAppFolder).isDirectory());
	}
}
