/*
 * Builds a HelpPageView sized to the default display's width and height in pixels and sets it as
 * the content view, without an XML layout.
 */
package com.lanvabex.dashboard;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;

/**
 * Shows the help pages over the whole display.
 */
public class HelpActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		setContentView(new HelpPageView(this, displayMetrics.widthPixels, displayMetrics.heightPixels));
	}
}
