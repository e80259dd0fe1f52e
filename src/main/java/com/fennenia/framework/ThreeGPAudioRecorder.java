/*
 * Records microphone audio to a 3GP file with AMR narrowband encoding, using one static
 * MediaRecorder shared by both methods: StartRecord creates and starts it, and StopRecord stops
 * and releases it.
 */
package com.fennenia.framework;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

public class ThreeGPAudioRecorder
{
	private static MediaRecorder mRecorder;
	
	public static void StartRecord(String filePathName)
	{
		//replace the extension
		String new3GFilePathName = filePathName.replaceAll("\\.wav$", ".3gp");
		
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setOutputFile(new3GFilePathName);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		try 
		{
		    mRecorder.prepare();
		}
		catch (IOException e)
		{
		    Log.e("ThreeGPAudioRecorder", "prepare() failed");
		    mRecorder.release();
		    mRecorder = null;
		    return;
		}

		mRecorder.start();
	}
	
	public static void StopRecord()
	{
	    // Nothing records without a StartRecord that prepared.
	    if (mRecorder == null)
	        return;
	    mRecorder.stop();
	    mRecorder.release();
	    mRecorder = null;
	}
}
