// Stand-in for the unavailable plist library, written for this project: only what the framework uses.
package com.longevitysoft.android.xml.plist.domain;

/**
 * plist string.
 */
public class String extends PListObject
{
	private final java.lang.String value;

	public String(java.lang.String value)
	{
		this.value = value;
	}

	public java.lang.String getValue()
	{
		return value;
	}
}
