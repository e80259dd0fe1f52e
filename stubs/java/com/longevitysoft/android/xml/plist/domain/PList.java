// Stand-in for the unavailable plist library, written for this project: only what the framework uses.
package com.longevitysoft.android.xml.plist.domain;

/**
 * A parsed plist document: its single root value.
 */
public class PList
{
	private final PListObject root;

	public PList(PListObject root)
	{
		this.root = root;
	}

	public PListObject getRootElement()
	{
		return root;
	}
}
