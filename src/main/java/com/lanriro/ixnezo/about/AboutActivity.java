/*
 * Shows the app's label and, when the package info is found, its version name, in one padded text
 * view built in code with no layout file.
 */
package com.lanriro.ixnezo.about;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The app's name and version.
 */
public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
		try {
			text += " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// the app's own package is always there
		}
		TextView view = new TextView(this);
		view.setText(text);
		view.setTextSize(20);
		view.setPadding(24, 24, 24, 24);
		setContentView(view);
	}
}
