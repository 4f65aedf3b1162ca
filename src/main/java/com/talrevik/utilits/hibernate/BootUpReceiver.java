/*
 * Logs each broadcast it receives and does nothing else.
 */
package com.talrevik.utilits.hibernate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootUpReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("HIB","Boot up");
	}
}
