/*
 * Accessibility service that stores in AppState the package behind each click, focus or
 * window-state event, and keeps AppState.accessibilityEnabled in step with whether it is
 * connected. AppState.getForeground prefers this value over asking the activity manager while the
 * flag is set.
 */
package com.talrevik.utilits.hibernate;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

public class ForegroundMonitorV5d extends AccessibilityService {

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
        // Writes through the static instance, so AppState.onCreate must have run; a null package
        // makes getForeground fall back to the running tasks.
        AppState.instance.foreground = (String) event.getPackageName();
	}

	@Override
	public void onServiceConnected() {
	    AccessibilityServiceInfo info = new AccessibilityServiceInfo();

	    info.eventTypes = AccessibilityEvent.TYPE_VIEW_CLICKED | AccessibilityEvent.TYPE_VIEW_FOCUSED | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED ;
	    info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
	    info.flags = AccessibilityServiceInfo.DEFAULT;
	    // Events of the same type are delivered at most once per second.
	    info.notificationTimeout = 1000;

	    this.setServiceInfo(info);
	    AppState.instance.accessibilityEnabled = true;
		Log.w("HIB", "ForegroundMonitor: connected");
	}

	@Override
	public void onInterrupt() {

	}

	@Override
	public boolean onUnbind(Intent intent) {
        AppState.instance.accessibilityEnabled = false;
		Log.w("HIB", "ForegroundMonitor: unbind");
		// Returning true asks the system to call onRebind when a client binds again, which sets
		// the flag back to true.
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
        AppState.instance.accessibilityEnabled = true;
		Log.w("HIB", "ForegroundMonitor: rebind");
	}
}
