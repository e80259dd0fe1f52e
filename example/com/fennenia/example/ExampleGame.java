/*
 * Gives the framework the game's display name and its id; every other behaviour is inherited from
 * DDMActivity.
 */
package com.fennenia.example;

import com.fennenia.framework.DDMActivity;

/**
 * The smallest game: its name and id. Everything else comes from the framework and the engine.
 */
public class ExampleGame extends DDMActivity
{
	@Override
	public String GetAppFullName()
	{
		return "Example Game";
	}

	@Override
	public String GetAppId()
	{
		// ConfigTest expects the analytics session line to carry this id with -a appended.
		return "example";
	}
}
