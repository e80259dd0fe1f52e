/*
 * Plain field holder with no logic; fields start at zero or null.
 */
package com.fennenia.framework;

/**
 * What DDMRenderer.ShowTextEdit hands to the activity's MSG_SHOW_EDIT_TEXT.
 */
class SHOW_EDIT_TEXT_PARAMS
{
	int w, h, x, y;
	String hint, text;
	int callbackDone;
	int gravity;
	String font;
	int maxLength;
}
