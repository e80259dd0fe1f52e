/*
 * Tests the config, download, analytics and cross-promo code against a local HTTP server. serve
 * starts the server before each test and clears the cached root config; the handler logs each
 * request and answers from files, or drops the reply while drop is set. plist, key and config
 * write config files that point at the server, launch starts the game, and network switches the
 * connection and waits for the download thread. ico, png, icon and width build and read the
 * cross-promo data.
 */
package com.fennenia.framework;

import static com.fennenia.framework.ConfigHelper.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import javax.imageio.ImageIO;

public class ConfigTest extends GameTestBase
{
	HttpServer server;
	String url;
	File dl;
	NetworkInfo on;
	/**
	 * While true the handler closes the exchange without sending headers, so the client's request
	 * fails instead of getting a reply.
	 */
	volatile boolean drop;
	Map<String, byte[]> files = new ConcurrentHashMap<>();
	/**
	 * One entry per request: method, path and request body, joined by spaces.
	 */
	BlockingQueue<String> requests = new LinkedBlockingQueue<>();

	@Before
	public void serve() throws Exception
	{
		// Port 0 lets the system pick a free port; url is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			requests.add(x.getRequestMethod() + " " + path + " " + new String(x.getRequestBody().readAllBytes(), "UTF-8"));
			byte[] b = files.get(path);
			// An unknown path gets 404 with length -1, meaning no body; a known one gets 200 and
			// its bytes.
			if (!drop)
				x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
			if (b != null && !drop)
				x.getResponseBody().write(b);
			x.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		dl = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Downloads");
		dl.mkdirs();
		// sRootConfig is static, so clearing it keeps one test's parsed config out of the next.
		sRootConfig = null;
	}

	@After
	public void stop()
	{
		server.stop(0);
	}

	String plist(String body)
	{
		// Every config sends configUrl to this server and analyticsUrl to its /a path, so
		// downloads and posts land here.
		return "<plist><dict><key>configUrl</key><string>" + url + "</string><key>analyticsUrl</key><string>" + url
				+ "/a</string>" + body + "</dict></plist>";
	}

	static String key(String k, int v)
	{
		return "<key>" + k + "</key><integer>" + v + "</integer>";
	}

	File config(String body) throws Exception
	{
		return Files.writeString(new File(dl, kConfigFileName).toPath(), plist(body)).toFile();
	}

	void launch()
	{
		start();
		// The network info active right after launch, kept so a test can switch back to it.
		on = game.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
	}

	void network(NetworkInfo info) throws Exception
	{
		shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
		game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		// Waits up to 5 s for the download thread the change may have started, so its effects are
		// in place for the asserts.
		game.downloadManager.mThread.join(5000);
	}

	static String read(File f) throws Exception
	{
		return Files.readString(f.toPath());
	}

	@Test
	public void sessionIsPostedAtEndOrSavedThenSavedSessionsArePostedWhenTheNetworkReturns() throws Exception
	{
		config("");
		files.put("/a", "ok".getBytes());
		launch();
		EventManager em = renderer().eventManager;
		engine(() -> {
			em.onPause();
			em.startPaused -= 2100;
			em.onResume();
			renderer().LogEvent("tap");
			renderer().LogEvent("tap");
			renderer().StartTimedEvent("level");
			renderer().StartTimedEvent("open");
			// Backdating the starts gives level 2 s and open 4 s; open is never ended, yet the
			// expected lines below include its 4 s.
			em.events.get("level").get(0).start -= 2000;
			em.events.get("open").get(0).start -= 4000;
			renderer().EndTimedEvent("level");
			// A start 3 s ago makes the session length field 3.
			em.start = System.currentTimeMillis() - 3000;
			em.EndSession();
		});
		String posted = URLDecoder.decode(requests.poll(5, SECONDS), "UTF-8");
		// Expected session line: Session, 1, the app id plus -a, the device id, length 3, then the
		// start in seconds with six decimals, e.g. 1000000 ms gives 1000.000000.
		String session = "Session\t1\t" + game.GetAppId() + "-a\t" + game.GetDeviceID() + "\t3\t"
				+ String.format(Locale.US, "%f\n", em.start / 1000.0);
		// Each event line is name, count and duration in seconds, empty for plain events: tap
		// twice, level once for 2 s, open once for 4 s.
		for (String line : new String[] {"POST /a events=" + session, "\nApp\t", "\nDevice\t", "\ntap\t2\t\n", "\nlevel\t1\t2\n", "\nopen\t1\t4\n"})
			assertTrue(posted, posted.contains(line));

		EventManager offline = new EventManager(game);
		offline.LogEvent("offline");
		var cm = shadowOf(game.getSystemService(ConnectivityManager.class));
		// With no active network the session goes to the local file instead of being posted.
		cm.setActiveNetworkInfo(null);
		offline.EndSession();
		cm.setActiveNetworkInfo(on);
		// With drop set the post fails, so this session is appended to the same file after the
		// offline one.
		drop = true;
		EventManager failed = new EventManager(game);
		failed.LogEvent("failed");
		failed.EndSession();
		File saved = new File(game.getFilesDir(), EventManager.LocalEventFileName);
		String text = read(saved);
		assertTrue(text, text.contains("\noffline\t1\t\n") && text.indexOf("\nfailed\t1\t\n") > text.indexOf("offline"));
		assertFalse(text.contains("App\t"));

		// An error reply keeps the saved sessions for the next connection.
		drop = false;
		requests.clear();
		files.remove("/a");
		// The connectivity broadcast posts the saved text unchanged as the request body.
		network(on);
		assertEquals("POST /a events=" + text, URLDecoder.decode(requests.poll(5, SECONDS), "UTF-8"));
		synchronized (em)
		{
			assertEquals(text, read(saved));
		}

		files.put("/a", "ok".getBytes());
		network(on);
		assertEquals("POST /a events=" + text, URLDecoder.decode(requests.poll(5, SECONDS), "UTF-8"));
		// The file is deleted on another thread after the reply, so the test polls for up to 5 s.
		for (long end = System.currentTimeMillis() + 5000; saved.exists() && System.currentTimeMillis() < end;)
			Thread.sleep(5);
		assertFalse(saved.exists());
	}

	@Test
	public void networkUpRefreshesConfigOncePerPeriodAndFetchesMissingMustHaveFiles() throws Exception
	{
		File cfg = config(key("updateFrequencyInHours", 1) + key("analyticsRefresh", 5));
		launch();
		// The server's copy sets analyticsRefresh to 7; the local file still says 5.
		files.put("/" + kConfigFileName, plist(key("analyticsRefresh", 7)).getBytes());
		network(on);
		// The local file was just written, well inside the 1 h limit, so nothing was fetched.
		assertEquals(5, getAnalyticsRefresh());
		// 3,700,000 ms is 1 h 1 min 40 s, past the 3,600,000 ms limit.
		cfg.setLastModified(System.currentTimeMillis() - 3700000);
		// No network: nothing is fetched even though the file is now stale.
		network(null);
		assertEquals(5, getAnalyticsRefresh());
		network(on);
		assertEquals(7, getAnalyticsRefresh());
		// The file just downloaded is fresh, so this notice fetches nothing and only one GET, with
		// an empty body, was made.
		network(on);
		assertEquals(Arrays.asList("GET /" + kConfigFileName + " "), new ArrayList<>(requests));

		File other = new File(dl, "other");
		other.mkdirs();
		Files.writeString(new File(other, "b").toPath(), "old");
		files.put("/a", "A".getBytes());
		files.put("/b", "B".getBytes());
		// A second manager on another folder: b already holds old text, and files has no /c, so c
		// gets 404.
		DownloadManager m = new DownloadManager(url, other.getPath(), Arrays.asList("a", "b", "c"));
		m.OnNetworkStatusChanged(true, "WIFI");
		m.mThread.join(5000);
		// c is absent and no .tmp file is left; the config came too because this folder had none.
		assertEquals(new HashSet<>(Arrays.asList(kConfigFileName, "a", "b")), new HashSet<>(Arrays.asList(other.list())));
		assertEquals("A", read(new File(other, "a")));
		assertEquals("old", read(new File(other, "b")));
	}

	@Test
	public void downloadedConfigWinsAndMissingOrBadValuesFallBack() throws Exception
	{
		// An update frequency of 0 is a bad value; the getter below falls back to 24.
		File cfg = config(key("updateFrequencyInHours", 0) + "<key>crossPromoBannerText</key><string>Mine</string>");
		launch();
		assertEquals("Mine", getStringValue(RootConfig().get("crossPromoBannerText")));
		assertNull(RootConfig().get("crossPromoSections"));
		assertEquals(24, getUpdateFrequencyInHours());
		// analyticsRefresh is absent from the file, so the default 1 is used.
		assertEquals(1, getAnalyticsRefresh());
		assertEquals(url, getConfigUrl());

		// A plist whose root is an array, not a dict, makes loadPlist use the built-in config:
		// sections appear and both URLs take their defaults.
		Files.writeString(cfg.toPath(), "<plist><array/></plist>");
		loadPlist();
		assertNotNull(RootConfig().get("crossPromoSections"));
		assertEquals("http://config.example/apps_data", getConfigUrl());
		assertEquals("https://analytics.example/latest/", getAnalyticsUrl());
	}

	static String ico(String ico, String pkg)
	{
		return "<dict><key>ico</key><string>" + ico + "</string><key>package</key><string>" + pkg + "</string></dict>";
	}

	static byte[] png(int side) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An all-black square PNG of the given side, so icons can be told apart by width.
		ImageIO.write(new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	View icon(View line, int i)
	{
		// Each row child is a container whose first child is the icon view.
		return ((ViewGroup) ((ViewGroup) line).getChildAt(i)).getChildAt(0);
	}

	int width(View icon) throws Exception
	{
		// Icons are set asynchronously, so this polls for up to 5 s, calling idle between checks.
		for (long end = System.currentTimeMillis() + 5000; icon.getBackground() == null && System.currentTimeMillis() < end;)
		{
			Thread.sleep(5);
			idle();
		}
		return ((BitmapDrawable) icon.getBackground()).getBitmap().getWidth();
	}

	@Test
	public void crossPromoShowsSectionsInRowsOfFourWithIconsAndLaunchesOrOpensStore() throws Exception
	{
		String x = ico("paint", "p.x");
		// Hidden lacks showOnIPhone; Shown has it and five icons: the paint, dl and net images and
		// two more paint icons for p.x.
		config("<key>crossPromoSections</key><array><dict><key>sectionTitle</key><string>Hidden</string><key>icons</key><array>"
				+ x + "</array></dict><dict><key>sectionTitle</key><string>Shown</string><key>showOnIPhone</key><true/><key>icons</key><array>"
				+ ico("paint", "p.in") + ico("dl", "p.gone") + ico("net", "p.x") + x + x + "</array></dict></array>");
		// dl exists only in the download folder as a 3 px image, net only on the server as 5 px,
		// and paint in neither.
		Files.write(new File(dl, "icn_med_dl@2x.png").toPath(), png(3));
		files.put("/icn_med_net@2x.png", png(5));
		launch();
		engine(() -> renderer().GotoCrossPromoScene());
		Intent open = shadowOf(game).getNextStartedActivity();
		assertEquals(CrossPromoActivity.class.getName(), open.getComponent().getClassName());
		CrossPromoActivity promo = Robolectric.buildActivity(CrossPromoActivity.class, open).setup().get();
		CrossPromoView view = (CrossPromoView) ((ViewGroup) promo.findViewById(android.R.id.content)).getChildAt(0);
		ViewGroup s = view.sections;
		// The Shown title sits at child 3 and its five icons fill a row of four at child 4 and a
		// row of one at child 5.
		assertEquals(6, s.getChildCount());
		assertNotNull(s.getChildAt(0).getBackground());
		assertEquals("Shown", ((TextView) s.getChildAt(3)).getText().toString());
		View row = s.getChildAt(4);
		assertEquals(4, ((ViewGroup) row).getChildCount());
		assertEquals(1, ((ViewGroup) s.getChildAt(5)).getChildCount());
		// paint is in neither the folder nor the server and still comes out 64 px wide, as does
		// the icon in child 1.
		assertEquals(64, width(icon(s.getChildAt(1), 0)));
		assertEquals(64, width(icon(row, 0)));
		assertEquals(3, width(icon(row, 1)));
		assertEquals(5, width(icon(row, 2)));
		// The icon fetched from the server is also saved into the download folder.
		assertTrue(new File(dl, "icn_med_net@2x.png").exists());

		PackageInfo in = new PackageInfo();
		in.packageName = "p.in";
		ShadowPackageManager pm = shadowOf(promo.getPackageManager());
		pm.installPackage(in);
		ComponentName main = new ComponentName("p.in", "p.in.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addActivityIfNotPresent(main);
		pm.addIntentFilterForActivity(main, launcher);
		// p.in is installed with a launcher activity, so the click starts p.in.Main.
		icon(row, 0).performClick();
		assertEquals(main, shadowOf(promo).getNextStartedActivity().getComponent());
		// p.gone is not installed, so the click opens the store search path for it.
		icon(row, 1).performClick();
		assertEquals(Uri.parse(game.GetSearchAppOnStorePath("p.gone")), shadowOf(promo).getNextStartedActivity().getData());
		PackageInfo noLauncher = new PackageInfo();
		noLauncher.packageName = "p.x";
		pm.installPackage(noLauncher);
		// p.x is installed but has no launcher activity, so the click starts nothing.
		icon(row, 2).performClick();
		assertNull(shadowOf(promo).getNextStartedActivity());
		view.closeButton.performClick();
		assertTrue(promo.isFinishing());
	}
}
