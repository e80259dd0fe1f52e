/*
 * Declares the recorder calls the renderer makes; an implementation that keeps a frame past
 * RecordCurrentFrame must copy it, since the same array comes back each frame.
 */
package com.fennenia.framework;

/**
 * Video recorder a game supplies through DDMActivity.CreateVideoRecord. DDMRenderer creates one
 * in StartVideoRecord and forwards the frame calls and CloseVideoRecord to it.
 */
public interface IVideoRecord
{
	int StartVideoRecord(String filepath, String audioFilePath, int width, int height);

	void BeginCurrentFrame();

	/**
	 * frame is DDMRenderer's frame buffer from GetFrameBuffer, reused for every frame.
	 */
	void RecordCurrentFrame(byte[] frame);

	void EndCurrentFrame();

	void CloseVideoRecord();
}
