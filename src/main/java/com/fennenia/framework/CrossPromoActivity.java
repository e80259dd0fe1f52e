/*
 * Hosts a CrossPromoView built with this activity as its context; there is no other state or
 * lifecycle handling.
 */
package com.fennenia.framework;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the cross promotion in its own activity. CrossPromoView.exitCrossPromo() finishes it.
 */
public class CrossPromoActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(new CrossPromoView(this));
	}
}
