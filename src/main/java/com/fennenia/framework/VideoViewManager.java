/*
 * Builds a black LinearLayout holding an inflated VideoView, points the view at a web URL or a raw
 * resource, and starts playback at once. Both the error and completion listeners report the end to
 * the activity through OnVideoFinished. GetRootContainer hands the layout to the caller for
 * display, and Start and stop resume or end playback.
 */
package com.fennenia.framework;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoViewManager
{
	VideoView videoView;
	MediaController mController;
	
	View rootContainer;
	
	public VideoViewManager(String videoPath, final DDMActivity ctx, boolean bShowControls)
	{
		LinearLayout rootLayout = new LinearLayout(ctx);
	    LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    inflater.inflate(R.layout.video_view,rootLayout, true);
		
	    videoView = rootLayout.findViewById(R.id.videoView);
	    
	    if(videoPath.contains("http://") || videoPath.contains("https://"))
	    {
			videoView.setVideoURI(Uri.parse(videoPath));
		}
		else
		{
			// A local name maps to a raw resource name: it is lowercased, hyphens become double
			// underscores and ".mp4" is removed, so "Intro-Clip.mp4" becomes "intro__clip".
			String proccessedPath =  videoPath.toLowerCase();
			proccessedPath = proccessedPath.replace("-", "__");
			proccessedPath = proccessedPath.replace(".mp4", "");
			
			int resource = ctx.getResources().getIdentifier(proccessedPath, "raw", ctx.getApplicationInfo().packageName);
			videoView.setVideoURI(Uri.parse("android.resource://"+ctx.getPackageName()+"/"+resource));
		}
		
		//should setup controll?
		if(bShowControls)
		{
			mController = new MediaController(ctx);
	        videoView.setMediaController(mController);
	        mController.setMediaPlayer(videoView);
		}

		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() 
		    {
		        public boolean onError(MediaPlayer mp, int what, int extra) 
		        {
		        	Log.e("VideoViewManager", "can not play video");
		        	ctx.OnVideoFinished();
		        	// Returning true marks the error as handled, so the MediaPlayer does not also
		        	// call the completion listener and OnVideoFinished runs once.
		        	return true;
		        }
		    });
		 
		 videoView.start();
		 videoView.setZOrderOnTop(true); 
		 videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
		  {
		      public void onCompletion(MediaPlayer mp) 
		      {
		    	  ctx.OnVideoFinished();
		      }
		  });
		 
		rootLayout.setBackgroundColor(Color.BLACK);
		rootContainer = rootLayout;
	}
	
	public View GetRootContainer()
	{
		return rootContainer;
	}
	
	public void Start()
	{
		videoView.start();
	}
	
	public void stop()
	{
		videoView.stopPlayback();
	}
}
