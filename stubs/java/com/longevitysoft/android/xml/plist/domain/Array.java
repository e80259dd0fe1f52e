// Stand-in for the unavailable plist library, written for this project: only what the framework uses.
package com.longevitysoft.android.xml.plist.domain;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * plist array, iterated in document order.
 */
public class Array extends PListObject implements Iterable<PListObject>
{
	private final ArrayList<PListObject> items = new ArrayList<PListObject>();

	public void add(PListObject obj)
	{
		items.add(obj);
	}

	@Override
	public Iterator<PListObject> iterator()
	{
		return items.iterator();
	}
}
