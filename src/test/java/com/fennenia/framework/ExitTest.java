/*
 * Runs the game in a child JVM twice, once ending through the renderer's RequestExit and once by
 * leaving the app. Each run must print the engine's exit call, never reach JUnit's success line,
 * and still post its analytics session. A local HTTP server receives those posts, and the child
 * reads the server URL and the exit path from system properties in InGame.
 */
package com.fennenia.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * ExitGame ends the process, so each exit runs the game in a JVM of its own.
 */
public class ExitTest
{
	@Test
	public void requestExitAndLeavingTheAppEndTheEngineAndTheSessionAndTheProcess() throws Exception
	{
		// The handler runs on server threads while the test thread reads the posts, hence the
		// concurrent queue.
		ConcurrentLinkedQueue<String> posts = new ConcurrentLinkedQueue<>();
		// Port 0 lets the system pick a free port, read back through getAddress for each child.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			posts.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes()), "UTF-8"));
			// Status 200 with length -1 sends no body; close then ends the exchange.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try
		{
			for (String how : new String[] { "request", "leave" })
			{
				String out = runGame(how, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
				// nativeExit() shows the engine was told to exit; the missing OK (1 test) line
				// shows the process ended inside the test, before JUnitCore could report.
				assertTrue(out, out.contains("nativeExit()"));
				assertFalse(out, out.contains("OK (1 test)"));
			}
			// One post per run: each begins with the session record and carries the exitTest event
			// logged just before the exit, so pending events are sent before the process ends.
			assertEquals(2, posts.size());
			for (String post : posts)
				assertTrue(post, post.startsWith("events=Session\t1\texample-a\t") && post.contains("\nexitTest\t1\t\n"));
		}
		finally
		{
			server.stop(0);
		}
	}

	/**
	 * Starts the same Java with the parent's class path and native library path, so the engine
	 * library and test classes load in the child. Stderr is merged, so the returned text holds
	 * everything printed. Reading to the end of the stream before waitFor keeps the child from
	 * blocking on a full pipe, and exit code 0 is required.
	 */
	String runGame(String how, String analyticsUrl) throws IOException, InterruptedException
	{
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Drobolectric.usePreinstrumentedJars=false",
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Dexit.how=" + how, "-Dexit.analytics=" + analyticsUrl,
				"-cp", System.getProperty("java.class.path"),
				"org.junit.runner.JUnitCore", InGame.class.getName())
				.redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes());
		assertEquals(out, 0, process.waitFor());
		return out;
	}

	public static class InGame extends GameTestBase
	{
		@Test
		public void exit() throws IOException
		{
			// Puts back the real stdout that GameTestBase captured, so engine output reaches the
			// parent through the pipe instead of a buffer lost when the process ends.
			System.setOut(systemOut);
			// The config is written into files/Downloads before start(), pointing analyticsUrl at
			// the parent's server.
			File downloads = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Downloads");
			downloads.mkdirs();
			try (FileWriter plist = new FileWriter(new File(downloads, ConfigHelper.kConfigFileName)))
			{
				plist.write("<plist><dict><key>analyticsUrl</key><string>" + System.getProperty("exit.analytics")
						+ "</string></dict></plist>");
			}
			start();
			engine(() -> renderer().LogEvent("exitTest"));
			if (System.getProperty("exit.how").equals("request"))
			{
				engine(() -> renderer().RequestExit());
			}
			else
			{
				// Reporting the process as cached before pause and stop makes stopping count as
				// leaving the app.
				ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(game.getPackageName(), 0, null);
				info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
				shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
				controller.pause().stop();
			}
		}
	}
}
