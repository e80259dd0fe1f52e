/*
 * The constructor loads the whole file, checks the RIFF and WAVE tags, walks the chunks for fmt
 * and data, and keeps the rate and sizes only for 8- or 16-bit PCM. GetVolume then maps a play
 * position to a byte window in the data chunk and scans its peak. A file that fails any check
 * leaves mFrameSize at 0, which makes GetVolume return 0 without touching mData.
 */
package com.fennenia.framework;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a PCM WAV file whole and gives its volume level at a play position, on the same 0 to 10
 * scale as the Visualizer level in MediaplayerManager. A file it cannot read gives 0 everywhere.
 */
public class WavVisualize
{
	byte[] mData;
	int mDataStart;
	/**
	 * Exclusive end of the sample bytes, clipped to the file length when the file is shorter than
	 * the chunk says.
	 */
	int mDataEnd;
	int mSampleRate;
	int mSampleSize;
	int mFrameSize;

	public WavVisualize(String fullPathName)
	{
		try (RandomAccessFile file = new RandomAccessFile(fullPathName, "r"))
		{
			mData = new byte[(int)file.length()];
			file.readFully(mData);
		}
		catch (IOException e)
		{
			return;
		}
		if (!Match(0, "RIFF") || !Match(8, "WAVE"))
			return;
		int format = 0, channels = 0, bits = 0, rate = 0;
		long pos = 12;
		while (pos + 8 <= mData.length)
		{
			int at = (int)pos;
			// The size is read unsigned, since a 32-bit value with the top bit set turns negative
			// in an int.
			long size = ReadInt(at + 4) & 0xffffffffL;
			if (Match(at, "fmt ") && size >= 16 && at + 24 <= mData.length)
			{
				format = ReadShort(at + 8);
				channels = ReadShort(at + 10);
				rate = ReadInt(at + 12);
				bits = ReadShort(at + 22);
			}
			else if (Match(at, "data"))
			{
				mDataStart = at + 8;
				mDataEnd = (int)Math.min(mDataStart + size, mData.length);
			}
			// Chunks are padded to an even size.
			pos += 8 + size + (size & 1);
		}
		if (format == 1 && channels > 0 && rate > 0 && (bits == 8 || bits == 16) && mDataStart > 0)
		{
			mSampleRate = rate;
			mSampleSize = bits / 8;
			mFrameSize = mSampleSize * channels;
		}
	}

	/**
	 * Level 0 to 10 over the 1/20 s from the position: the peak above centre on the 8-bit scale
	 * (0 to 127, a 16-bit sample is shifted right by 8), then (peak - 10) / 12, clamped to 0..10.
	 */
	public int GetVolume(int positionMicros)
	{
		if (mFrameSize == 0 || positionMicros < 0)
			return 0;
		// Example: 44100 Hz 16-bit stereo has 4-byte frames; 1,000,000 microseconds is 44100
		// frames, so the window starts 176,400 bytes into the data and spans 2205 frames, 8820
		// bytes.
		long start = mDataStart + (long)positionMicros * mSampleRate / 1000000 * mFrameSize;
		long end = Math.min(start + (long)(mSampleRate / 20) * mFrameSize, mDataEnd);
		int max = 0;
		// The step is one sample, so every channel counts toward the peak; a start past mDataEnd
		// reads nothing and gives level 0.
		for (long i = start; i + mSampleSize <= end; i += mSampleSize)
		{
			// 8-bit samples are unsigned around 128; 16-bit ones are signed little-endian, so the
			// high byte is the sample shifted right by 8.
			int v = mSampleSize == 1 ? (mData[(int)i] & 0xff) - 128 : mData[(int)i + 1];
			if (max < v)
				max = v;
		}
		// Division truncates toward zero, so any peak up to 21 gives 0; e.g. a peak of 70 gives 5
		// and the full 127 gives 9.
		return Math.max(0, Math.min(10, (max - 10) / 12));
	}

	boolean Match(int at, String id)
	{
		if (at + 4 > mData.length)
			return false;
		for (int i = 0; i < 4; i++)
		{
			// Each byte is compared with one character of the ASCII chunk tag.
			if (mData[at + i] != id.charAt(i))
				return false;
		}
		return true;
	}

	int ReadShort(int at)
	{
		return (mData[at] & 0xff) | (mData[at + 1] & 0xff) << 8;
	}

	int ReadInt(int at)
	{
		return ReadShort(at) | ReadShort(at + 2) << 16;
	}
}
