// Stand-in for the unavailable plist library, written for this project: only what the framework uses.
package com.longevitysoft.android.xml.plist.domain;

import java.util.HashMap;
import java.util.Map;

/**
 * plist dict: key to value.
 */
public class Dict extends PListObject
{
	private final Map<java.lang.String, PListObject> map = new HashMap<java.lang.String, PListObject>();

	public Map<java.lang.String, PListObject> getConfigMap()
	{
		return map;
	}
}
