/*
 * Checks the game's device-facing calls: the rate prompt and its saved counter, opening other apps
 * or their store pages, purchases, alerts, toasts, email, identifiers and connectivity broadcasts.
 * Each test launches the game through GameTestBase and drives renderer calls on the GL thread with
 * engine(). It then reads the effects from Robolectric shadows, saved preferences or the captured
 * engine log. Started activities are popped newest first, so the assertions read them in reverse
 * order of the calls.
 */
package com.fennenia.framework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.fennenia.example.ExampleGame;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class DeviceServicesTest extends GameTestBase
{
	/**
	 * Game subclass whose RequestPurchase only records the product id in the static bought, so the
	 * test can read what the renderer forwarded to the game.
	 */
	public static class Shop extends ExampleGame
	{
		static String bought;

		@Override
		public void RequestPurchase(String productId)
		{
			bought = productId;
		}
	}

	@Test
	public void rateAsksOnlineEveryFifthCountUntilAnsweredAndOpensTheStore()
	{
		// With a use count of 2 saved before launch, start() moves the rate counter to 1 and shows
		// the prompt.
		PreferenceState prefs = new PreferenceState(RuntimeEnvironment.getApplication());
		prefs.saveUseCount(2);
		start();
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Enjoying Example Game?", shadowOf(asked).getTitle());
		assertEquals(1, prefs.getRateIt());
		// Item 1 answers the prompt without rating; a counter of -2 marks it answered, and DoRate
		// leaves a negative counter unchanged.
		shadowOf(asked).clickOnItem(1);
		assertEquals(-2, prefs.getRateIt());
		game.DoRate();
		assertEquals(-2, prefs.getRateIt());

		// From 4, DoRate reaches 5 and keeps the old dialog as the latest; the next call reaches 6
		// and asks again, as it did at 1.
		prefs.saveRateIt(4);
		game.DoRate();
		assertEquals(5, prefs.getRateIt());
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
		game.DoRate();
		assertEquals(6, prefs.getRateIt());
		// Item 0 rates: the counter is marked answered and the store page for the game's own
		// package is started.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(-2, prefs.getRateIt());
		assertEquals("market://details?id=" + game.getPackageName(), shadowOf(game).getNextStartedActivity().getDataString());

		// Offline, count 11 is still recorded but no prompt appears; reset clears the latest
		// dialog so the null check sees only what DoRate showed.
		prefs.saveRateIt(10);
		shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		ShadowAlertDialog.reset();
		game.DoRate();
		assertEquals(11, prefs.getRateIt());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void launchAppStartsAnInstalledAppElseItsStorePage()
	{
		start();
		// Registers com.otherfree with a MAIN/LAUNCHER activity so a launch can resolve to it; the
		// other names stay uninstalled.
		ComponentName main = new ComponentName("com.otherfree", "com.otherfree.Main");
		ShadowPackageManager packages = shadowOf(game.getPackageManager());
		packages.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(main, launcher);
		engine(() -> {
			renderer().LaunchApp("com.otherfree");
			renderer().LaunchApp("com.other");
			renderer().LaunchApp("com.none");
			renderer().OpenRateMe();
		});
		ShadowActivity shadow = shadowOf(game);
		// Popped newest first: OpenRateMe opens the game's own store page, com.none falls back to
		// its store page, and both com.other and com.otherfree start the installed main activity.
		assertEquals("market://details?id=" + game.getPackageName(), shadow.getNextStartedActivity().getDataString());
		assertEquals("market://details?id=com.none", shadow.getNextStartedActivity().getDataString());
		assertEquals(main, shadow.getNextStartedActivity().getComponent());
		assertEquals(main, shadow.getNextStartedActivity().getComponent());
		// With isGooglePlay false the fallback is another store's web page; the static flag is
		// restored in finally so later tests in the same JVM see the default.
		DDMActivity.isGooglePlay = false;
		try
		{
			game.LaunchApp("com.none");
			assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.none", shadow.getNextStartedActivity().getDataString());
		}
		finally
		{
			DDMActivity.isGooglePlay = true;
		}
	}

	@Test
	public void purchaseRequestsReachTheGameAndResultsTheEngine()
	{
		// Same steps as start(), but building Shop so the overridden RequestPurchase runs;
		// controller stays unset.
		game = Robolectric.buildActivity(Shop.class).setup().get();
		endVideo();
		GLStandIn.surface(game, gl);
		idle();
		engine(() -> {
			renderer().RequestPurchase("gems");
			renderer().NotifyPurchases(new String[] { "gems", "coins" });
			renderer().OnPurchaseSuccessfull("coins");
		});
		assertEquals("gems", Shop.bought);
		// The request reaches the game, not the engine, while the purchase list and the success
		// each print one native call, in order, as the last lines of the log.
		assertTrue(engineLog().endsWith("1.125)\nnativeNotifyPurchases(gems, coins)\nnativeOnPurchaseSuccessfully(coins)\n"));
	}

	@Test
	public void deviceServicesAnswerAndNetworkChangesReachDownloadsAndEvents()
	{
		start();
		// A fresh launch with no saved use count shows no rate prompt, so the latest dialog below
		// is the alert.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		DDMRenderer r = renderer();
		engine(() -> r.Alert("Title", "Text"));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Title", shadowOf(alert).getTitle());
		assertEquals("Text", shadowOf(alert).getMessage());
		game.ShowShortToast("Hi");
		assertEquals("Hi", ShadowToast.getTextOfLatestToast());
		// The mail intent is wrapped in a chooser; the HTML body arrives as styled text whose
		// plain string drops the tags.
		game.SendEmail("Subject", "<b>Body</b>", "", "/a.png", 0);
		Intent chooser = shadowOf(game).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		// Without an ANDROID_ID setting the ID falls back to the literal UnkonwnDevice; once one
		// is stored it is returned, read again on each call.
		assertEquals("UnkonwnDevice", r.GetDeviceID());
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "d1");
		assertEquals("d1", r.GetDeviceID());
		assertEquals("example", r.GetAppID());
		assertEquals(game.getPackageName(), r.GetPackageName());
		assertEquals(game.getFilesDir().getPath(), r.GetPrivateFileDir());
		assertSame(game.getAssets(), r.GetAssetManager());

		// Both listeners are replaced by recorders, so one list shows the order in which a
		// connectivity broadcast reaches downloads and then events.
		List<String> seen = new ArrayList<>();
		game.downloadManager = new DownloadManager("", "", null)
		{
			public void OnNetworkStatusChanged(boolean hasNet, String type)
			{
				seen.add("download " + hasNet + " " + type);
			}
		};
		r.eventManager = new EventManager(game)
		{
			public void OnNetworkStatusChanged(boolean hasNet, String type)
			{
				seen.add("events " + hasNet + " " + type);
			}
		};
		ConnectivityManager connectivity = game.getSystemService(ConnectivityManager.class);
		String type = connectivity.getActiveNetworkInfo().getTypeName();
		assertTrue(r.NetworkExists());
		// Each broadcast is delivered only when the main looper idles; online it passes true and
		// the active network's type name, offline false and null.
		game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(r.NetworkExists());
		game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(List.of("download true " + type, "events true " + type, "download false null", "events false null"), seen);
	}
}
