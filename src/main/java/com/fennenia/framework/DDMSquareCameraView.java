/*
 * Builds a camera screen from nested absolute layouts. A black root holds the camera preview,
 * inset by leftWidth and topHeight on each side, and a transparent overlay of the same rectangle
 * carries image views loaded from assets. Each overlay item takes its position and size from four
 * coords entries multiplied by scale, and items with a non-negative callback become buttons that
 * report to the activity through DoCallback. GetContainer hands out the root, and Close shuts down
 * the camera view.
 */
package com.fennenia.framework;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.AbsoluteLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.io.InputStream;

public class DDMSquareCameraView {
    DDMActivity activity;
    
    DDMTextureCameraView mCameraView;
    AbsoluteLayout rootLayout;
    AbsoluteLayout absLayout;
    /**
     * Time of the last accepted click on any overlay button, shared by all of their listeners.
     */
    long lastClickTimeStamp = 0;
    
    
    
    View GetContainer()
    {
    	return rootLayout;
    }
    
    DDMTextureCameraView GetCameraView()
    {
    	return mCameraView;
    }

    public DDMSquareCameraView(Context context, boolean useFrontCamera, int[] clickables, String[] assetPaths, int[] coords, int[] callbacks, float scale, int leftWidth, int topHeight)
    {
        activity = (DDMActivity) context;
        rootLayout = new AbsoluteLayout(context);
        rootLayout.setBackgroundColor(Color.BLACK);
        absLayout = new AbsoluteLayout(context);
        absLayout.setBackgroundColor(Color.TRANSPARENT);
        mCameraView = new DDMTextureCameraView(context, useFrontCamera);
        // The screen size comes from the activity's layout, so that layout must already be
        // measured; otherwise both values are 0.
        int screenWidth = DDMActivity.sInstance.absLayout.getWidth();
        int screenHeight = DDMActivity.sInstance.absLayout.getHeight();
        // The preview rectangle: on 1080 by 1920 with leftWidth 0 and topHeight 420, it is 1080 by
        // 1080 at y 420.
        LayoutParams params = new LayoutParams(screenWidth-leftWidth*2, screenHeight-topHeight*2, leftWidth, topHeight);
        rootLayout.addView(mCameraView, params);
        int count = clickables.length;
        AssetManager am = context.getAssets();
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Config.ARGB_8888;
        Matrix scaleMat = new Matrix();
        scaleMat.postScale(scale, scale);
        
        for (int i = 0; i < count; i++)
        {
        	// coords holds x, y, width, height per item
        	int idx = i<<2;
        	// Start and end are rounded separately and the size is taken as their difference, so
        	// neighbouring items meet without gaps; x 10, width 15 and scale 1.5 give posX 15 and
        	// end 38, so sizeX is 23.
        	int posX = (int)(coords[idx] * scale+ 0.5 );
        	int posY = (int)(coords[idx + 1] * scale + 0.5);
        	int sizeX = (int)((coords[idx + 2]+coords[idx])* scale + 0.5) - posX;
        	int sizeY = (int)((coords[idx + 3]+coords[idx + 1])* scale + 0.5) - posY;
        	
        	LayoutParams params2 = new LayoutParams(sizeX, sizeY, posX, posY);
        	Bitmap bmp = null;
        	try {
    			InputStream inputStream = am.open(assetPaths[i]);
    			bmp = BitmapFactory.decodeStream(inputStream, null, options);
    			inputStream.close();
    		} catch (Exception e) {
    			bmp = null;
    		} 
        	ImageView view=null;
        	// A negative callback marks a purely decorative image.
        	if  (callbacks[i] < 0)
        	{
        		view =new ImageView(context);
            	view.setImageBitmap(bmp);
            	view.setScaleType(ScaleType.MATRIX);
            	view.setImageMatrix(scaleMat);
        	}
        	else
        	{
            	view = new ImageView(context);
        		view.setImageBitmap(bmp);
        		view.setAdjustViewBounds(true);
        		// The tag holds this button's last accepted click time, starting at 0 so that the
        		// first click passes.
        		view.setTag(new Long(0));
        		final int callback = callbacks[i];
        		view.setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					long timeStamp = System.currentTimeMillis();
    					// debounce: 500 ms across all buttons, 2000 ms per button
    					if (timeStamp - lastClickTimeStamp > 500 &&
    							timeStamp - (Long)(v.getTag()) > 2000)
    					{
    						lastClickTimeStamp = timeStamp;
    						activity.DoCallback(callback, false);
    						v.setTag(new Long(timeStamp));
    					}
    				}
    			});
        		view.setScaleType(ScaleType.MATRIX);
            	view.setImageMatrix(scaleMat);
        	}
        	view.setBackgroundDrawable(null);
        	absLayout.addView(view, params2);
                	
        }
        // A black bar over the bottom margin below the preview.
        if (topHeight > 0)
        {
	        params = new LayoutParams(screenWidth, topHeight, 0, screenHeight-topHeight);
	        View lowerPart = new View(context);
	        lowerPart.setBackgroundColor(Color.BLACK);
	        rootLayout.addView(lowerPart, params);
        }
        
        // The overlay uses the same rectangle as the preview, so coords are relative to the
        // preview's top-left corner.
        params = new LayoutParams(screenWidth-leftWidth*2, screenHeight-topHeight*2, leftWidth, topHeight);
        rootLayout.addView(absLayout, params);
        
    }
    
    void Close()
    {
    	// Only the camera view is closed; the layouts are not detached here.
    	mCameraView.Close();
    }

}
