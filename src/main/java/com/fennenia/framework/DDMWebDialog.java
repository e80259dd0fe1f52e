/*
 * closeDlg needs the dialog attached to a ViewGroup parent; once removed its parent is null and a
 * second call fails.
 */
package com.fennenia.framework;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A dialog view laid over the game; the back key closes the topmost one.
 */
public class DDMWebDialog extends FrameLayout
{
	public DDMWebDialog(Context context)
	{
		super(context);
	}
	
	public void closeDlg()
	{
		((ViewGroup) getParent()).removeView(this);
	}
}
