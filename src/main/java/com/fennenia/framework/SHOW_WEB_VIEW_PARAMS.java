/*
 * Plain holder; both strings stay null until the sender sets them.
 */
package com.fennenia.framework;

/**
 * What DDMRenderer.ShowWebView hands to the activity's MSG_SHOW_WEB_VIEW.
 */
class SHOW_WEB_VIEW_PARAMS
{
	String url;
	String pageTitle;
}
