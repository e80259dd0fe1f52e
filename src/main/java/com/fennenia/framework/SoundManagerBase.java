/*
 * Sits between the renderer's sound calls and a subclass that owns the players. GetMagic hands out
 * ids and records them in mIds, which PlaySound walks to stop the other sounds before the subclass
 * plays; the lock on mIds keeps both consistent across threads. PrepareMediaPlayer is the shared
 * loader for the subclasses' MediaPlayers.
 */
package com.fennenia.framework;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sound calls from the renderer. Subclasses own the players; this class hands out the ids, stops
 * the other sounds on request and loads a player from a file or an asset.
 */
public abstract class SoundManagerBase
{
	Context mContext;
	/**
	 * The last id issued; 0 means none yet, so valid ids start at 1.
	 */
	int mLastMagic = 0;
	/**
	 * Every id handed out. Released ids stay, stopping one the subclass has dropped does nothing.
	 */
	List<Integer> mIds = new ArrayList<Integer>();

	SoundManagerBase(Context context)
	{
		mContext = context;
	}

	public abstract int CreateSound(String name, boolean music);
	public abstract int GetSoundDuration(int id);
	public abstract void ReleaseSound(int id, boolean music);
	public abstract void StartVolumeDetect(int id, boolean isMusic);
	public abstract int GetVolumeLevel(int id, boolean isMusic);
	public abstract void SetVolume(int id, boolean isMusic, float vol);
	public abstract boolean DoIsSoundPlaying(int id, boolean music);
	public abstract void DoStopSound(int id, boolean music);
	public abstract void DoPlaySound(int id, boolean music, boolean forever);

	/**
	 * Returns a new id on each call, starting at 1.
	 */
	int GetMagic()
	{
		// Incrementing and recording under the same lock gives two concurrent callers different
		// ids.
		synchronized (mIds)
		{
			mIds.add(++mLastMagic);
			return mLastMagic;
		}
	}

	public boolean IsSoundPlaying(int id, boolean isMusic)
	{
		return DoIsSoundPlaying(id, isMusic);
	}

	public void StopSound(int id, boolean isMusic)
	{
		DoStopSound(id, isMusic);
	}

	/**
	 * Music loops until stopped, an effect plays once. The priority is not used.
	 */
	public void PlaySound(int id, boolean isMusic, int priority, boolean stopOtherSounds)
	{
		if (stopOtherSounds)
		{
			synchronized (mIds)
			{
				for (int other : mIds)
				{
					// Every other id is asked to stop as the same kind, music or effect, as the
					// sound being started.
					if (other != id)
						DoStopSound(other, isMusic);
				}
			}
		}
		// isMusic is passed again as forever, which makes music loop and effects play once.
		DoPlaySound(id, isMusic, isMusic);
	}

	/**
	 * Sets the data source from a file that exists, else from the asset of that name, and prepares
	 * the player. Returns the name, which is the readable path for a file. On failure the player is
	 * left unprepared, so it plays nothing.
	 */
	String PrepareMediaPlayer(MediaPlayer player, String name)
	{
		try
		{
			// A real file wins over an asset of the same name.
			if (new File(name).exists())
			{
				player.setDataSource(name);
			}
			else
			{
				AssetFileDescriptor afd = mContext.getAssets().openFd(name);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The descriptor can be closed once setDataSource returns, since the player keeps
				// its own.
				afd.close();
			}
			player.prepare();
		}
		catch (IOException e)
		{
			Log.w("PrepareMediaPlayer failed", name);
		}
		return name;
	}

	public void onPause()
	{
		// Subclasses pause their players.
	}

	public void onResume()
	{
		// Subclasses resume their players.
	}

	public void Update()
	{
		// Players run on their own; nothing to do per frame.
	}
}
