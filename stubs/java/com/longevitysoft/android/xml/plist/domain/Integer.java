// Stand-in for the unavailable plist library, written for this project: only what the framework uses.
package com.longevitysoft.android.xml.plist.domain;

/**
 * plist integer.
 */
public class Integer extends PListObject
{
	private final int value;

	public Integer(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
}
