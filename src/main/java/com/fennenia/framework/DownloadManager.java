/*
 * Each network-up notice starts at most one background thread, which refreshes the config file
 * when it is missing or old, reloads ConfigHelper from it, then fetches only the listed files that
 * are absent. Every fetch goes through Download, which writes a .tmp file and renames it into
 * place, so no partial file ever sits at the real name.
 */
package com.fennenia.framework;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Keeps the download folder up to date while the network is up: the config plist, refreshed
 * every ConfigHelper.getUpdateFrequencyInHours() hours, and the must-have files the folder lacks.
 * Everything comes from configUrl. At most one download run is active at a time.
 */
public class DownloadManager
{
	String mConfigUrl;
	String mFolder;
	List<String> mMustHaveResources;
	/**
	 * The last download thread; it is checked and replaced under this object's lock.
	 */
	Thread mThread;

	public DownloadManager(String configUrl, String folder, List<String> mustHaveResources)
	{
		mConfigUrl = configUrl;
		mFolder = folder;
		mMustHaveResources = mustHaveResources;
	}

	public synchronized void OnNetworkStatusChanged(boolean hasNet, String typeName)
	{
		// A network-down notice, or one while a run is still alive, starts nothing; the next
		// network-up notice tries again.
		if (!hasNet || (mThread != null && mThread.isAlive()))
			return;
		mThread = new Thread(new Runnable()
		{
			public void run()
			{
				Update();
			}
		});
		mThread.start();
	}

	void Update()
	{
		File config = new File(mFolder, ConfigHelper.kConfigFileName);
		// Hours to milliseconds, e.g. 24 h gives 86,400,000 ms; the L suffix keeps the product in
		// long.
		long maxAge = ConfigHelper.getUpdateFrequencyInHours() * 3600000L;
		if (!config.exists() || System.currentTimeMillis() - config.lastModified() > maxAge)
		{
			try
			{
				Download(mConfigUrl + "/" + ConfigHelper.kConfigFileName, config);
				// ConfigHelper reloads only after a successful download; a failure keeps the old
				// file and values until the next network-up notice.
				ConfigHelper.loadPlist();
			}
			catch (IOException e)
			{
			}
		}
		if (mMustHaveResources == null)
			return;
		for (String name : mMustHaveResources)
		{
			File file = new File(mFolder, name);
			// A must-have file that exists is never fetched again, even when the server has
			// another copy.
			if (file.exists())
				continue;
			try
			{
				Download(mConfigUrl + "/" + name, file);
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Saves url to a temporary file beside dest and renames it over dest only when complete, so
	 * a failed download leaves dest as it was.
	 */
	static void Download(String url, File dest) throws IOException
	{
		dest.getParentFile().mkdirs();
		File tmp = new File(dest.getPath() + ".tmp");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// 15 s to connect and 30 s between reads; a timeout throws and leaves dest untouched.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		try
		{
			// Any status but 200, such as 404, throws before a byte is written.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(url + ": HTTP " + conn.getResponseCode());
			InputStream input = conn.getInputStream();
			OutputStream output = new FileOutputStream(tmp);
			try
			{
				byte data[] = new byte[8192];
				int count;
				while ((count = input.read(data)) > 0)
				{
					output.write(data, 0, count);
				}
			}
			finally
			{
				output.close();
				input.close();
			}
			if (!tmp.renameTo(dest))
				throw new IOException("cannot rename " + tmp);
		}
		finally
		{
			conn.disconnect();
			// After a good rename tmp no longer exists, so this only removes what a failed run
			// left.
			tmp.delete();
		}
	}
}
