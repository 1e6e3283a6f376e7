/*
 * Looks up versionName through the package manager and shows it under the app name in one centered
 * TextView built in code.
 */
package com.lanvabex.dashboard;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class InfoActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the lookup fails, the failure is only logged and the screen still shows "Version"
		// followed by nothing.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.logError("No package info: " + e.getMessage());
		}

		TextView textView = new TextView(this);
		textView.setGravity(Gravity.CENTER);
		textView.setText(getString(R.string.app_name) + "\nVersion " + version);
		setContentView(textView);
	}
}
