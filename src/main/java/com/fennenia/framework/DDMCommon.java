/*
 * Static helpers the framework shares: a foreground check over the running processes, bitmap
 * scaling, cropping and saving, file moving and an external folder maker. CropAndZoomImage builds
 * on SaveImage and recycles only the bitmaps it makes itself, never the caller's. The file helpers
 * print I/O failures and return without reporting them to the caller.
 */
package com.fennenia.framework;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class DDMCommon
{
	/**
	 * True when the process named like the package is not in the foreground. A process that is
	 * not listed counts as background.
	 */
	public static boolean isBackground(Context context)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// A null process list falls through to true, the same as a list without this package.
		if (processes != null)
		{
			for (RunningAppProcessInfo process : processes)
			{
				// The first process whose name equals the package name decides; any importance
				// other than foreground, such as visible or service, counts as background.
				if (context.getPackageName().equals(process.processName))
					return process.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return true;
	}

	/**
	 * Scales to the given width keeping the aspect, height rounded to nearest. Returns bmp itself
	 * when its width already matches.
	 */
	public static Bitmap ScaleImage(Bitmap bmp, int width)
	{
		if (bmp.getWidth() == width)
			return bmp;
		// The long product avoids int overflow before dividing; e.g. 1000x333 to width 500 gives
		// 166.5 + 0.5, so 167, and max keeps at least 1 for a very wide source such as 1000x1 to
		// width 10.
		int height = Math.max(1, (int)((long)bmp.getHeight() * width / (double)bmp.getWidth() + 0.5));
		return Bitmap.createScaledBitmap(bmp, width, height, true);
	}

	/**
	 * Writes bmp at quality 100: PNG when path ends in ".png" in any case, JPEG otherwise.
	 */
	public static void SaveImage(Bitmap bmp, String path)
	{
		// The suffix check ignores case, so photo.PNG is saved as PNG while photo.jpg or a name
		// without a suffix is JPEG; PNG is lossless and ignores the quality.
		CompressFormat format = path.toLowerCase().endsWith(".png") ? CompressFormat.PNG : CompressFormat.JPEG;
		try
		{
			FileOutputStream fs = new FileOutputStream(path);
			bmp.compress(format, 100, fs);
			fs.flush();
			fs.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Renames from to to. When the rename fails (e.g. across file systems) the file is copied and
	 * the source deleted.
	 */
	public static void MoveFile(String from, String to)
	{
		File src = new File(from);
		if (src.renameTo(new File(to)))
			return;
		try
		{
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(to);
			byte[] buffer = new byte[8192];
			int len;
			// read returns -1 at end of file, which ends the loop.
			while ((len = in.read(buffer)) > 0)
				out.write(buffer, 0, len);
			in.close();
			out.close();
			// The source is deleted only after both streams closed without an exception; if the
			// copy fails it stays in place.
			src.delete();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Crops the centre of bmp to the width:height shape, scales the crop to width x height and
	 * saves it at path with SaveImage. bmp itself is left to the caller.
	 */
	public static void CropAndZoomImage(Bitmap bmp, String path, int width, int height)
	{
		int srcW = bmp.getWidth();
		int srcH = bmp.getHeight();
		int cropW = srcW;
		int cropH = srcH;
		// The wider side is cut down, e.g. 4000x3000 to 1:1 gives a 3000x3000 crop at x 500.
		if ((long)srcW * height > (long)srcH * width)
			cropW = Math.max(1, (int)((long)srcH * width / height));
		else
			cropH = Math.max(1, (int)((long)srcW * height / width));

		// The offsets centre the crop on half the cut-off on each side, e.g. 3000x4000 to 1:1
		// gives a 3000x3000 crop at y 500; the long products above keep large sizes from
		// overflowing int.
		Bitmap cropped = Bitmap.createBitmap(bmp, (srcW - cropW) / 2, (srcH - cropH) / 2, cropW, cropH);
		Bitmap scaled = Bitmap.createScaledBitmap(cropped, width, height, true);
		// Either step may hand back its input, so only a separate intermediate is recycled.
		if (cropped != bmp && cropped != scaled)
			cropped.recycle();
		SaveImage(scaled, path);
		if (scaled != bmp)
			scaled.recycle();
	}

	/**
	 * Makes the folder name in external storage if missing and returns its absolute path, without
	 * a trailing separator.
	 */
	public static String CreateExternalAppFolder(String name)
	{
		// An existing folder is reused; the mkdirs result is not checked, so the path is returned
		// either way.
		File folder = new File(Environment.getExternalStorageDirectory(), name);
		folder.mkdirs();
		return folder.getAbsolutePath();
	}
}
