// Stand-in for the unavailable plist library, written for this project: only what the framework uses.
package com.longevitysoft.android.xml.plist.domain;

/**
 * plist real.
 */
public class Real extends PListObject
{
	private final double value;

	public Real(double value)
	{
		this.value = value;
	}

	public double getValue()
	{
		return value;
	}
}
