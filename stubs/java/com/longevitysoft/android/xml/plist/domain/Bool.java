// Stand-in for the unavailable plist library, written for this project: only what the framework uses.
package com.longevitysoft.android.xml.plist.domain;

/**
 * plist true or false.
 */
public class Bool extends PListObject
{
	private final boolean value;

	public Bool(boolean value)
	{
		this.value = value;
	}

	public boolean getValue()
	{
		return value;
	}
}
