/*
 * Receives MultiTouchHandler's per-finger calls, with x and y truncated to whole pixels.
 */
package com.fennenia.framework;

public interface MultiTouchListener
{
	void OnTouchBegin(int x, int y, int fingerIndex);
	void OnTouchMove(int x, int y, int fingerIndex);
	void OnTouchEnd(int x, int y, int fingerIndex);
}
