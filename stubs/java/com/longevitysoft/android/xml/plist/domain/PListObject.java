// Stand-in for the unavailable plist library, written for this project: only what the framework uses.
package com.longevitysoft.android.xml.plist.domain;

/**
 * Base of every plist value.
 */
public abstract class PListObject
{
}
