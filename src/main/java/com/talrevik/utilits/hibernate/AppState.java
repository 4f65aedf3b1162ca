/*
 * Holds the process-wide state of the hibernation app: settings read from default shared
 * preferences at start, the saved list of packages to hibernate, and live lists of packages seen
 * in the foreground or reported as insistent. onCreate loads the settings, then binds
 * MonitorService and, when notifications are off, FakeService. Once MonitorService connects, the
 * package list fills its suppress list, the service may start in the foreground, and a screen
 * on/off receiver is registered. MonitorService results arrive through a callback that records
 * newly seen foreground packages with a timestamp and, when re-hibernation is on, kills those idle
 * past the timeout. A reentrant lock built on wait/notify is also offered to callers.
 */
package com.talrevik.utilits.hibernate;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AppState extends Application
{
	/**
	 * Set in onCreate; ForegroundMonitorV5d writes through it, so it must be non-null before that
	 * service gets events.
	 */
	public static AppState instance;
	/**
	 * Keys for settings and the package list in default shared preferences; onCreate reads all of
	 * them except OPTION_INSTALLED_WARNING.
	 */
	public static final String	OPTION_SERVICE_RUN = "runService";
	public static final String	OPTION_SERVICE_PERIOD = "servicePeriod";
	public static final String	OPTION_SERVICE_ATTEMPTS = "serviceAttempts";
	public static final String	OPTION_SHOW_NOTIFICATIONS = "showNotifications";
	public static final String	OPTION_REHIBERNATE = "rehibernateAfterTimeout";
	public static final String	OPTION_REHIBERNATE_TIMEOUT = "rehibernateAfterTimeoutMinutes";
	public static final String	OPTION_INSTALLED_WARNING = "installedWarning";
	public static final String	OPTION_FORCE_STOP = "forceStop";
	public static final String	OPTION_SERVICE_LIST = "listOfPackages";
	/**
	 * Compared with Build.VERSION.SDK_INT to decide whether the accessibility notice is needed.
	 */
	public static int VERSION_CODE_LOLLIPOP = 21;
	public boolean runService = false;
	public boolean showNotifications = false;
	public int		servicePeriod = 5;
	public int		serviceAttempts = 5;
	public boolean	rehibernateForeground = false;
	public boolean forceStop = false;
	/**
	 * Packages chosen for hibernation, saved as one comma-joined string under OPTION_SERVICE_LIST
	 * by the update and remove methods.
	 */
	public List<String> listOfPackages = new ArrayList<String>();
	/**
	 * Packages MonitorService reported under gave_up, kept free of duplicates by addUnique and not
	 * saved.
	 */
	public List<String> listOfEliminated = new ArrayList<String>();
	/**
	 * Packages seen in the foreground since they were last re-hibernated; each new entry also gets
	 * a start time in timeOfForeground.
	 */
	public List<String> listOfForeground = new ArrayList<String>();
	public List<String> listOfInstalled = new ArrayList<String>();
	public HashMap<String,Long> timeOfForeground = new HashMap<String, Long>();
    /**
     * Six flags, all cleared in onCreate except indexes 4 and 5, which start true.
     */
    public boolean[] Flags = new boolean[6];
	/**
	 * In minutes; reHibernateOldForeground compares whole elapsed minutes with it, so with 1
	 * packages go once at least 60 seconds have passed since MonitorService's whenForeground().
	 */
	public int foregroundTimeout = FOREGROUND_TIMEOUT;
	public ArrayList<String> selected = new ArrayList<String>();
	public final Notificator notificator = new Notificator(this);
	public int exceptionInPackageManager = 0;
	public boolean accessibilityEnabled = false;
    /**
     * Package name last reported by ForegroundMonitorV5d; getForeground prefers it while that
     * service is connected.
     */
    public String foreground;
	public FakeService fakeService;
	public MonitorService backgroundService;
	public HibernateActivity activity;
	/**
	 * Shared by both services' foreground notifications and the change notices, so each new notice
	 * replaces the one before.
	 */
	public static final int NOTIFICATION_ID = 0xFEFE;
	public static final int NOTIFICATION_ANDROID5_ID = 0xBEBE;
	public static final int FOREGROUND_TIMEOUT = 1;


	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		Log.v("HIB", "App starting");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The period is stored in seconds, as SettingsActivity stores it; the default is the 5 the
		// field starts with.
		servicePeriod = prefs.getInt(OPTION_SERVICE_PERIOD,servicePeriod);
		serviceAttempts = prefs.getInt(OPTION_SERVICE_ATTEMPTS, serviceAttempts);
		runService = prefs.getBoolean(OPTION_SERVICE_RUN, runService);
		showNotifications = prefs.getBoolean(OPTION_SHOW_NOTIFICATIONS, showNotifications);
		rehibernateForeground = prefs.getBoolean(OPTION_REHIBERNATE, rehibernateForeground);
		foregroundTimeout = prefs.getInt(OPTION_REHIBERNATE_TIMEOUT, FOREGROUND_TIMEOUT);
		forceStop = prefs.getBoolean(OPTION_FORCE_STOP, forceStop);
		// forceStop stays on only if ShellCommand.cmdCheckDaemon() returns true; when the option
		// is off the check is skipped.
		if (forceStop) forceStop = ShellCommand.cmdCheckDaemon();

		String st = prefs.getString(OPTION_SERVICE_LIST, "");
		Log.v("HIB", "Packages for hibernation:"+st);
		// An empty string means no list was saved, so nothing is added.
		if (st.length() != 0)
			listOfPackages.addAll(Arrays.asList(TextUtils.split(st, ",")));

		// FakeService is bound only when notifications are off; its connection callback may then
		// put it in the foreground.
		if (!showNotifications) {
			Intent intent = new Intent(this, FakeService.class);
			bindService(intent, serviceConnectionFake, Context.BIND_AUTO_CREATE);
		}
		// BIND_AUTO_CREATE creates MonitorService if needed; setup continues in
		// serviceConnection.onServiceConnected.
		bindService(new Intent(this, MonitorService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        for (int i=0;i<Flags.length;i++)
            Flags[i] = false;
        Flags[4] = true;
        Flags[5] = true;
	}

	/**
	 * Binds FakeService again through the same connection, so a new binding sets fakeService in
	 * serviceConnectionFake.
	 */
	public void restartFake() {
		Intent intent = new Intent(this, FakeService.class);
		bindService(intent,serviceConnectionFake,Context.BIND_AUTO_CREATE);
	}

	/**
	 * Posts an auto-cancelling notification with sound that opens accessibility settings, only on
	 * API 21 or higher while ForegroundMonitorV5d is not connected.
	 */
	private void checkIfAccessibilityRequired() {
		Log.v("HIB", "access:"+accessibilityEnabled);
		if (Build.VERSION.SDK_INT >= VERSION_CODE_LOLLIPOP && !accessibilityEnabled) {
			Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
			Notification notification = notificator.showNotification(intent, getString(R.string.android5_warning), getString(R.string.android5_details), true, getString(R.string.android5_warning));
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;
			mNotificationManager.notify(NOTIFICATION_ANDROID5_ID, notification);
		}
	}

	/**
	 * Adds packages not yet listed; a package that is already listed is instead dropped from
	 * listOfEliminated. Example: listOfPackages [a] with input [a,b] gives [a,b] and removes a
	 * from listOfEliminated. The whole list is then saved with commit, which writes synchronously.
	 */
	public void updatePackageList(ArrayList<String> list) {
		for (String pkg : list) {
			if (listOfPackages.indexOf(pkg) == -1)
				listOfPackages.add(pkg);
			else
				listOfEliminated.remove(pkg);
        }
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(OPTION_SERVICE_LIST, TextUtils.join(",", listOfPackages));
		editor.commit();
	}

	/**
	 * Drops each given package from all four collections, then saves what remains; names not
	 * present are ignored.
	 */
	public void removeSelectedPackages(ArrayList<String> list) {
		for (String pkg : list) {
			listOfPackages.remove(pkg);
			listOfEliminated.remove(pkg);
			listOfForeground.remove(pkg);
			timeOfForeground.remove(pkg);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(OPTION_SERVICE_LIST, TextUtils.join(",", listOfPackages));
		editor.commit();
	}

	/**
	 * Clears every tracking collection and deletes the saved key instead of storing an empty
	 * string.
	 */
	public void removePackageList() {
		listOfPackages.clear();
		listOfEliminated.clear();
		listOfForeground.clear();
		timeOfForeground.clear();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(OPTION_SERVICE_LIST);
		editor.commit();
	}

	/**
	 * Does nothing until MonitorService is bound; otherwise stops it, rebuilds its suppress list
	 * from listOfPackages and starts it again, so list edits take effect.
	 */
	public void restartService() {
		if (backgroundService != null) {
			backgroundService.stop();
			backgroundService.clearSuppressList();
			for (String pkg:listOfPackages)
				backgroundService.addToSuppressList(pkg);
			backgroundService.start();
		}
	}

	/**
	 * State of a reentrant lock: owning thread, how many times it holds the lock, and whether it
	 * is held. All access is through synchronized methods, so wait and notify use this object's
	 * monitor.
	 */
	private Thread lockedBy = null;
	private int lockedCount = 0;
	private boolean isLocked = false;
	public synchronized boolean isLockedNow() {
		return isLocked;
	}
	/** This will wait until you are allowed to enter */
	public synchronized void lock() throws InterruptedException{
	    Thread callingThread = Thread.currentThread();

	    // Other threads wait while the lock is held; the owner passes straight through and only
	    // raises lockedCount, so each nested lock needs its own unlock.
	    while(isLocked && lockedBy != callingThread){
	            wait();
	    }

	    isLocked=true;
	    lockedCount++;
	    lockedBy = callingThread;   
	}

	/** Takes the lock if it is free; otherwise tells whether the calling thread already holds it */
	public synchronized boolean lockNoWait() throws InterruptedException{
		// When free, lock() returns at once and this returns true; when held, it returns true only
		// for the owner, and in that case the count is not raised.
		if (!isLocked) {
			lock();
			return isLocked;
		} else
			return (Thread.currentThread() == lockedBy);

	}

	public synchronized void unlock(){
	  // Calls from a thread that does not own the lock are ignored; the lock is freed only when
	  // the count reaches zero, and notify wakes one waiting thread.
	  if(Thread.currentThread() == lockedBy){
	    lockedCount--;

	    if(lockedCount == 0){
	      isLocked = false;
	      notify();
	    }
	  }
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
			Log.e("HIB","onServiceConnected:"+className.getClassName());
			// The cast assumes MonitorService returns its LocalBinder within this process.
			MonitorService.LocalBinder binder = (MonitorService.LocalBinder) service;
			backgroundService = binder.getService();
			backgroundService.setCallback(callback);
			// The suppress list is filled from the saved packages before the service can start.
			for (String pkg:listOfPackages)
				backgroundService.addToSuppressList(pkg);
			// With runService on, the monitor runs in the foreground with the started
			// notification, and a bound FakeService then gives up its own foreground status.
			if (runService) {
				backgroundService.start();
				backgroundService.startForeground(NOTIFICATION_ID, notificator.showNotification(getString(R.string.service_started), getString(R.string.current_list_applied), true));
				if (!showNotifications && (fakeService != null)) fakeService.stop();
			}
			IntentFilter theFilter = new IntentFilter();
			theFilter.addAction(Intent.ACTION_SCREEN_ON);
			theFilter.addAction(Intent.ACTION_SCREEN_OFF);

			// Screen on/off broadcasts reach only receivers registered at runtime; this one lasts
			// as long as the binding and is unregistered on disconnect.
			registerReceiver(mPowerKeyReceiver, theFilter);

			// Delay the accessibility check by one second
			new Timer().schedule(
			        new TimerTask() {
			            @Override
			            public void run() {
			            	checkIfAccessibilityRequired();
			            }
			        }, 
			        1000 
			);
        }
		
        public void onServiceDisconnected(ComponentName className) {
			Log.e("HIB","onServiceDisconnected:"+className.getClassName());
			// A null reference makes restartService, the lock-screen handling and re-hibernation
			// skip the service until it reconnects.
			backgroundService = null;
			unregisterReceiver(mPowerKeyReceiver);
        }
    };

	private ServiceConnection serviceConnectionFake = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
			Log.e("HIB","onServiceConnected:"+className.getClassName());
			FakeService.LocalBinder binder = (FakeService.LocalBinder) service;
			fakeService = binder.getService();
			fakeService.setCallback(callbackFake);
			if (runService) {
				fakeService.startForeground(NOTIFICATION_ID, notificator.showNotification(getString(R.string.service_started), getString(R.string.current_list_applied), true));
				// If MonitorService is already bound, FakeService drops the foreground status it
				// just took.
				if (!showNotifications && (backgroundService != null)) fakeService.stop();
			}
        }
		
        public void onServiceDisconnected(ComponentName className) {
			Log.e("HIB","onServiceDisconnected:"+className.getClassName());
			fakeService = null;
        }
    };

	private final MonitorService.ServiceCallback callback = new MonitorService.ServiceCallback() {
		public void sendProgress(String progress) {
		}
		// For each MonitorService result, a new 'current' package is recorded with the current
		// time, and 'gave_up' packages join listOfEliminated without duplicates. Both go into one
		// notice text, for example 'current' x and 'gave_up' [y] give two lines, shown only when
		// notifications are on.
		public void sendResults(int execCount, Bundle data) {
			String foreground = "";
			String currentForeground = data.getString("current");
			if (currentForeground != null) {
				foreground = getString(R.string.foreground_process)+": "+currentForeground;
				if (!listOfForeground.contains(currentForeground)) {
					listOfForeground.add(currentForeground);
					timeOfForeground.put(currentForeground, System.currentTimeMillis());
				}
				Log.e("HIB","foreground:"+currentForeground);
			}
			// Runs even when 'current' is missing; reHibernateOldForeground then looks up the
			// foreground itself.
			if (rehibernateForeground)
				reHibernateOldForeground(currentForeground);
			ArrayList<String> persistFound = data.getStringArrayList("gave_up");
			if (persistFound != null) {
				if (foreground.length() != 0) foreground = foreground + "\n";
				foreground = foreground + getString(R.string.insistent_process)+": "+persistFound.toString();
				addUnique(listOfEliminated, persistFound);
			}
			if ((foreground.length() != 0) && showNotifications) {
				// The last argument is true only when no gave_up list came with the result.
				Notification notification = notificator.showNotification(getString(R.string.found_changes), foreground, persistFound == null);
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.notify(NOTIFICATION_ID, notification);
			}
			// The activity refills its process list only on the first result, when execCount is 1.
			if ((execCount == 1) && (activity != null))
				activity.fillProcessListWrapper();
		}
	};
	
	private final FakeService.ServiceCallback callbackFake = new FakeService.ServiceCallback() {
		public void handleDestroy() {
			// Clears the reference when FakeService is destroyed, so later checks skip it.
			fakeService = null;
		}
	};
	
	private BroadcastReceiver mPowerKeyReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		    String strAction = intent.getAction();

		    // Locking the screen re-hibernates the recent foreground packages when re-hibernation
		    // is on; screen-on is only logged.
		    if (strAction.equals(Intent.ACTION_SCREEN_OFF)) {
		    	Log.v("HIB","Locked");
				if (rehibernateForeground)
					hibernateLocked();
		    }
		    else if (strAction.equals(Intent.ACTION_SCREEN_ON)) {
		    	Log.v("HIB","UnLocked");
		    }
			  
		  }
	};

	/**
	 * A LinkedHashSet keeps first-seen order and drops duplicates: source [a,b] plus [b,c] becomes
	 * [a,b,c]. The list is rebuilt in place, so other holders see the change.
	 */
	private void addUnique(List<String> source, ArrayList<String> add) {
		LinkedHashSet<String> hs = new LinkedHashSet<String>();
        hs.addAll(source);
        hs.addAll(add);
        source.clear();
        source.addAll(hs);
	}

	/**
	 * Kills each package in listOfForeground except the one on screen, adds all of them, the
	 * current one included, to the suppress list, then forgets them so timing starts again at
	 * their next foreground.
	 */
	private void hibernateLocked() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		String current = getForeground();
		for (String pkg:listOfForeground) {
			if (!pkg.equals(current)) {
				Log.v("HIB","Rehibernating at lock:"+pkg);
				am.killBackgroundProcesses(pkg);
			}
			if (backgroundService != null)
				backgroundService.addToSuppressList(pkg);
		}
		listOfForeground.clear();
		timeOfForeground.clear();
	}

	/**
	 * Uses the accessibility value when that service is connected and has reported a package;
	 * otherwise takes the top task from getRunningTasks(1), returning an empty string, also stored
	 * in foreground, when no task is listed.
	 */
	public String getForeground() {
		String pkg;
		if (!accessibilityEnabled || TextUtils.isEmpty(foreground)) {
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			List< ActivityManager.RunningTaskInfo > taskList = am.getRunningTasks(1);
			if (taskList.size() > 0)
			     pkg = taskList.get(0).topActivity.getPackageName();
			else {
				pkg = "";
				Log.v("HIB","getRunningTasks returns EMPTY list");
	        	foreground = pkg;
			}
			}       
		else {
		// Assume access OK if foreground is known
			pkg = foreground;
		}
		return pkg;
	}
	/**
	 * Acts only while MonitorService is bound and its whenForeground() is positive. When whole
	 * minutes since then reach foregroundTimeout, each tracked package but the current foreground
	 * is killed, suppressed and removed from both tracking collections. With timeout 1, 90 seconds
	 * gives 1 and entries go; 59 seconds gives 0 and nothing happens.
	 */
	private void reHibernateOldForeground(String foreground) {
		if (backgroundService != null) {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		if (foreground == null) foreground = getForeground();
		Long currentTime = System.currentTimeMillis();		// current time in milliseconds
		Iterator<Map.Entry<String, Long>> i = timeOfForeground.entrySet().iterator();
		Long whenForeground = backgroundService.whenForeground();
        if (whenForeground > 0) {
			if (((currentTime - whenForeground)/1000/60) >= foregroundTimeout)
			while (i.hasNext()) {
				Map.Entry<String, Long> e = i.next();
				String pkg = e.getKey();
				if (!pkg.equals(foreground)) {
						Log.v("HIB","Rehibernated after timeout:"+pkg);
						am.killBackgroundProcesses(pkg);
						backgroundService.addToSuppressList(pkg);
						listOfForeground.remove(pkg);
						// Removing through the iterator avoids a ConcurrentModificationException
						// while walking timeOfForeground.
						i.remove();
				}
			}
			}
		}
	}

/**
 * Size of the list a pager fragment shows: listed, insistent, and any other value maps to
 * installed packages.
 */
public int getListSize(int which) {
		return (which == PagerActivity.FRAGMENT_LISTED)?listOfPackages.size():
			(which == PagerActivity.FRAGMENT_INSISTENT)?listOfEliminated.size():listOfInstalled.size();
	}
}
