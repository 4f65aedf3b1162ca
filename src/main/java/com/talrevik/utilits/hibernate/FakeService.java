/*
 * A bound service with no work of its own: AppState binds it, may put it in the foreground with a
 * notification, and calls stop to remove that. Its binder hands out the instance directly, and on
 * destroy it tells the registered callback so AppState drops its reference.
 */
package com.talrevik.utilits.hibernate;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

// This service actually does nothing but keeps notification when
// MonitorService is down.
public class FakeService extends Service {
	
	/**
	 * Set in onCreate; onBind hands out the binder only once it is true and returns null before
	 * that.
	 */
	private boolean initialized = false;
	
	private final IBinder mBinder = new LocalBinder();

	@Override
	public void onCreate() {
		super.onCreate();
		initialized = true;
	}
	
    public class LocalBinder extends Binder {
    	FakeService getService() {
            return FakeService.this;
        }
    }

    public interface ServiceCallback {
        void handleDestroy();
    }
    
    private ServiceCallback callback = null;

    public void setCallback(ServiceCallback callback) { this.callback = callback; }
	
	@Override
	public void onDestroy() {
		Log.v("HIB","FakeService onDestroy()");
        if (callback != null) callback.handleDestroy();
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return initialized?mBinder:null;
	}

	public void stop() {
		// Removes the foreground status and its notification but leaves the service bound and
		// running.
		stopForeground(true);
	}
	
	
}
