// Stand-in for the unavailable plist library, written for this project: only what the framework uses.
package com.longevitysoft.android.xml.plist.domain;

/**
 * A plist true or false; the framework reads no such value, so it only holds its place in the tree.
 */
public class Bool extends PListObject
{
}
