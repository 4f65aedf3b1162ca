/*
 * Shows the about layout, fills its version label from the package manager's record of this app,
 * and finishes the activity when the close button is tapped.
 */
package com.talrevik.utilits.hibernate;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the app's name, version, description, copyright and logo.
 */
public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		try {
			// Flag 0 asks for no extra package details, since only versionName is read. If the
			// lookup throws, the label keeps the text it has in the layout.
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.label_version)).setText(version);
		} catch (PackageManager.NameNotFoundException e) {
			// the running package is always installed
		}
		findViewById(R.id.button_close_about).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
