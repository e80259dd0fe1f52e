/*
 * Checks the native overlays the renderer places over the GL view: the text box, the web view,
 * videos and the back-key order among them. Each is opened by a renderer call on the GL thread.
 * Results are read from view state, Robolectric shadows and how often a native call appears in the
 * engine log. back() and touch() feed input through the activity and the GL view, then idle so the
 * reactions have run.
 */
package com.fennenia.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

public class OverlaysTest extends GameTestBase
{
	/**
	 * Returns whether the activity consumed the back key; idle lets any removal it posted finish.
	 */
	boolean back()
	{
		boolean consumed = game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		return consumed;
	}

	/**
	 * Counts literal occurrences: split with limit -1 keeps trailing empty pieces, so aLbL split
	 * on L gives a, b and an empty piece, a count of 2.
	 */
	int count(String line)
	{
		return engineLog().split(java.util.regex.Pattern.quote(line), -1).length - 1;
	}

	void offline()
	{
		// With no active network the game treats the device as offline.
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	void assertNoInternetDialog()
	{
		assertEquals("No Internet Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	void touch()
	{
		// A down event at (10, 20) on the GL view, used both to reach the engine and to commit the
		// text box value.
		GLStandIn.view(game).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		idle();
	}

	@Test
	public void textEditIsPlacedScaledStylesAndFiresDoneOnce()
	{
		start();
		// The engine rectangle is mapped to screen pixels, giving the layout values below; the
		// last argument 5 caps the length, so typed text keeps its first five characters.
		engine(() -> renderer().ShowTextEdit(100, 40, 200, 100, "abc", "name", 7, Gravity.LEFT, null, 5));
		EditText box = game.inputBox;
		AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) box.getLayoutParams();
		assertEquals(226, p.x);
		assertEquals(112, p.y);
		assertEquals(112, p.width);
		assertEquals(45, p.height);
		assertEquals("abc", box.getText().toString());
		box.setText(" xyz123 ");
		assertEquals(" xyz1", box.getText().toString());

		engine(() -> {
			// Colour is applied as given; bold is checked through the style bit only.
			renderer().SetTextEditColor(0xff00ff00);
			renderer().SetTextEditFont(20, true);
		});
		assertEquals(0xff00ff00, box.getCurrentTextColor());
		assertEquals(22f, box.getTextSize(), 0f);
		assertEquals(Typeface.BOLD, box.getTypeface().getStyle() & Typeface.BOLD);

		// Done sends callback 7 once and stores the value trimmed of spaces; a touch on the GL
		// view also commits and trims the text.
		box.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		assertEquals(1, count("nativeDoCallBack(7, false)"));
		assertEquals("xyz1", renderer().GetTextEditValue());
		box.setText("ab ");
		touch();
		assertEquals("ab", renderer().GetTextEditValue());

		// After deletion the box is gone from the layout and touches no longer change the stored
		// value.
		engine(() -> renderer().DeleteTextEdit());
		assertNull(game.inputBox);
		assertEquals(-1, game.absLayout.indexOfChild(box));
		touch();
		assertEquals("ab", renderer().GetTextEditValue());

		// A limit of 0 means no cap: all eight characters stay.
		engine(() -> renderer().ShowTextEdit(100, 40, 200, 100, "abcdefgh", "name", 7, Gravity.LEFT, null, 0));
		game.inputBox.setText("abcdefgh");
		assertEquals("abcdefgh", game.inputBox.getText().toString());
	}

	@Test
	public void webViewShowsTitleClosesOnTapAndNeedsNetwork()
	{
		start();
		// Title and URL go into the inflated web view; the close button removes its root.
		engine(() -> renderer().ShowWebView("about:blank", "Help"));
		assertEquals("Help", ((TextView) game.findViewById(R.id.webViewTitle)).getText().toString());
		assertEquals("about:blank", shadowOf((WebView) game.findViewById(R.id.webView)).getLastLoadedUrl());
		game.findViewById(R.id.webViewKill).performClick();
		assertNull(game.findViewById(R.id.webViewRoot));

		// Offline, ShowWebView opens nothing and shows the no-connection dialog.
		offline();
		engine(() -> renderer().ShowWebView("about:blank", "Help"));
		assertNull(game.findViewById(R.id.webViewRoot));
		assertNoInternetDialog();
	}

	@Test
	public void videoFromRawBlocksTouchesAndCallsBackOnce()
	{
		start();
		// The file name is resolved to a raw resource: lower case, the hyphen turned into a double
		// underscore, the extension dropped, giving loading__ip5. The URI carries the package as
		// host and the resource id as last segment.
		engine(() -> renderer().PlayVideo("Loading-ip5.mp4", 9));
		VideoView video = game.findViewById(R.id.videoView);
		android.net.Uri uri = android.net.Uri.parse(shadowOf(video).getVideoURIString());
		assertEquals(game.getPackageName(), uri.getHost());
		assertEquals("loading__ip5", game.getResources().getResourceEntryName(Integer.parseInt(uri.getLastPathSegment())));
		// While the video plays, touches are held back from the engine.
		touch();
		assertFalse(engineLog().contains("nativeTouchBegin"));

		// A second completion must not repeat callback 9; after the first, the video view is
		// removed and touches reach the engine again.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		idle();
		assertEquals(1, count("nativeDoCallBack(9, false)"));
		assertNull(game.findViewById(R.id.videoView));
		touch();
		assertTrue(engineLog().contains("nativeTouchBegin"));
	}

	@Test
	public void httpVideoEndsOnErrorAndNeedsNetwork()
	{
		start();
		// Both http and https addresses go to the VideoView unchanged; an error ends each play
		// like a completion, with one callback per play.
		String[] urls = { "http://127.0.0.1:1/x.mp4", "https://127.0.0.1:1/x.mp4" };
		for (String url : urls)
		{
			engine(() -> renderer().PlayVideo(url, 4));
			VideoView video = game.findViewById(R.id.videoView);
			assertEquals(url, shadowOf(video).getVideoURIString());
			shadowOf(video).getOnErrorListener().onError(null, 1, 0);
			idle();
			assertNull(game.findViewById(R.id.videoView));
		}
		assertEquals(2, count("nativeDoCallBack(4, false)"));

		// Offline, neither URL opens a video view.
		offline();
		for (String url : urls)
		{
			engine(() -> renderer().PlayVideo(url, 4));
			assertNull(game.findViewById(R.id.videoView));
		}
		assertNoInternetDialog();
	}

	@Test
	public void backGoesWebHistoryThenWebViewThenVideoThenDialogThenEngine()
	{
		start();
		engine(() -> renderer().PlayVideo("Loading-ip5.mp4", 9));
		VideoView video = game.findViewById(R.id.videoView);
		engine(() -> renderer().ShowWebView("about:blank", "Help"));
		WebView web = game.findViewById(R.id.webView);
		// Two history entries let the first back go back inside the page instead of closing it.
		shadowOf(web).pushEntryToHistory("about:blank");
		shadowOf(web).pushEntryToHistory("about:blank#2");
		// A bare DDMWebDialog is added by hand as the overlay under the video.
		DDMWebDialog dialog = new DDMWebDialog(game);
		game.absLayout.addView(dialog);

		assertTrue(back());
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertNotNull(game.findViewById(R.id.webViewRoot));
		assertTrue(back());
		assertNull(game.findViewById(R.id.webViewRoot));
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

		// The third back stops and removes the video and sends its callback once, leaving the
		// dialog in place.
		assertTrue(back());
		assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
		assertNull(game.findViewById(R.id.videoView));
		assertEquals(1, count("nativeDoCallBack(9, false)"));
		assertEquals(game.absLayout, dialog.getParent());

		// Only when every overlay is gone does back reach the engine, and then once.
		assertTrue(back());
		assertNull(dialog.getParent());
		assertFalse(engineLog().contains("nativeOnBackKey()"));
		assertTrue(back());
		assertEquals(1, count("nativeOnBackKey()"));
	}
}
