/*
 * Shows an app icon as the background of a LinearLayout and loads the bitmap off the UI thread
 * with an AsyncTask. The task looks in the assets first, then in a cached file in the download
 * folder, and last downloads the file from the config URL and caches it. It hands the first bitmap
 * it finds to onBitmapReady on the UI thread. Before the download folder is read or written,
 * isInsideFolder checks that the file path built from the icon name stays inside that folder.
 */
package com.fennenia.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Cross promotion app icon.
 * The image "icn_med_<icon_name>@2x.png" is taken from the assets, the download folder,
 * or downloaded from the config url.
 */
public class CrossPromoIconView extends LinearLayout {


	public CrossPromoIconView(Context context, String icon_name) {
		super(context);
		SetIcon(icon_name);
	}
	
	/**
	 * set icon image
	 * @param icon_name the name of the icon without prefix and extension
	 */
	public void SetIcon(String icon_name) {
		// A null or empty name starts no task and leaves the background unchanged.
		if (icon_name != null && icon_name.length() > 0) {
			// From Honeycomb on, execute() runs tasks one at a time; the thread pool lets several
			// icons load at once.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				new ImageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, icon_name);
			else
				new ImageLoadTask().execute(icon_name);
		}
	}
	
	/**
	 * Called on the UI thread from onPostExecute. bmp is null when every source failed.
	 */
	protected void onBitmapReady(Bitmap bmp){
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setBackground(new BitmapDrawable(bmp));
		} else {
			setBackgroundDrawable(new BitmapDrawable(bmp));
		}		
	}
	
	private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

	    @Override
	    protected Bitmap doInBackground(String... strings) {
	        Bitmap icon = null;
	        final String iconname = strings[0];
	        final String iconpath = "icn_med_"+iconname+"@2x.png";
	        
	        InputStream is = null;
	        try {
	        	is = getContext().getAssets().open("textures/"+iconpath);
	        } catch (IOException e) {
				Log.w("CrossPromoIconView", iconpath+" not exist in assets");
			}            

	        // if exist in asset folder then read from assets
	        if( is != null ){
	        	icon = BitmapFactory.decodeStream(is);
	        	try {
	        		is.close();
	        	} catch (IOException e) {
	        	}
	        	return icon;
	        }
	
	        final String downloadFolder = DDMActivity.sInstance.GetDownloadFolder();
	        final String localPath = downloadFolder+ File.separator + iconpath;
			File file = new File(localPath);
			// Canonical paths resolve ".." and separators in the icon name. A name that leads
			// outside the download folder is rejected before anything is read or written.
			if( !isInsideFolder(downloadFolder, file) ){
				Log.w("CrossPromoIconView", iconpath+" is not a valid icon name");
				return null;
			}
			if( file.exists() ){
				icon = BitmapFactory.decodeFile(localPath);
			}							

			if( icon != null ) return icon;
				
				
			// download icon from website and save 
			final String url = ConfigHelper.getConfigUrl() + File.separator + iconpath;
	        if( icon == null ) {
	            // The download is written to localPath, so a later load finds it in the
	            // cached-file step and does not download again.
	            try (InputStream input = new URL(url).openStream();
	            	FileOutputStream output = new FileOutputStream(localPath)) {
	
					byte data[] = new byte[1024];
					int count;
					// read returns -1 at end of stream, which ends the copy.
					while ((count = input.read(data)) > 0) {
						output.write(data, 0, count);
					}
					output.close();
					input.close();
					//load bitmap from the local path
					icon = BitmapFactory.decodeFile(localPath);
	            } catch (Exception e) {
					Log.e("Error", e.getMessage());
				}	            
	        }
	        
	        return icon;
	    }

	    @Override
	    protected void onPostExecute(Bitmap bm) {
	        onBitmapReady(bm);
	    }
	}
	
	/**
	 * The separator is appended so that a sibling folder with the same prefix does not match, for
	 * example "/data/dl2/x" against the base "/data/dl". If resolving a path fails, this returns
	 * false.
	 */
	private static boolean isInsideFolder(String folder, File file) {
		try {
			String base = new File(folder).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
}
