package com.talrevik.utilits.hibernate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens system screens that show an app's properties.
 */
public class PropertyBroker {

	/**
	 * Opens the system's app details of the package; the context may be the application's, so the
	 * screen starts in a task of its own.
	 */
	public static void showInstalledAppDetails(Context context, String packageName) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
		// Starting an activity from a context that is not an Activity throws without this flag.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
