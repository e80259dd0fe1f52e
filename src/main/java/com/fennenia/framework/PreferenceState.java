/*
 * Reads and writes a use count, a rate-it value and an event text in the private preferences file
 * named PreferenceState. Each save commits at once and blocks until the value is written; an unset
 * key reads as 0 or an empty string.
 */
package com.fennenia.framework;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The few values the framework keeps between launches.
 */
public class PreferenceState
{
	SharedPreferences mPrefs;
	
	public PreferenceState(Context context)
	{
		mPrefs = context.getSharedPreferences("PreferenceState", Context.MODE_PRIVATE);
	}
	
	public int getUseCount()
	{
		return mPrefs.getInt("useCount", 0);
	}
	
	public void saveUseCount(int count)
	{
		mPrefs.edit().putInt("useCount", count).commit();
	}
	
	public int getRateIt()
	{
		return mPrefs.getInt("rateIt", 0);
	}
	
	public void saveRateIt(int rateIt)
	{
		mPrefs.edit().putInt("rateIt", rateIt).commit();
	}
	
	public String getEventAnalysticData()
	{
		return mPrefs.getString("eventAnalysticData", "");
	}
	
	public void saveEventAnalysticData(String data)
	{
		mPrefs.edit().putString("eventAnalysticData", data).commit();
	}
}
