package com.talrevik.utilits.hibernate;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MonitorService extends Service {
  public static final String BUNDLE_KEY_CURRENT = "current";
  public static final String BUNDLE_KEY_GAVE_UP = "gave_up";

  //Binder given to clients
  private final IBinder mBinder = new LocalBinder();
  //Service life reporting
  private boolean initialized = false;
  //Callback to report service results to the bound client
  private ServiceCallback callback = null;

  /**
   * Activity to service callback mechanism
   */
  public interface ServiceCallback {
    /**
     * Sends scan results to activity
     * @param count sequential number of active scan
     * @param data list of processes that should repeat in activity
     */
    void sendResults(int count, Bundle data);

    /**
     * Sends scan state to activity
     * @param var Text to indicate scan state
     */
    void sendProgress(String var);
  }

  /**
   * Binder returning this service to clients
   */
  public class LocalBinder extends Binder {
    MonitorService getService() {
      // Return this instance of MonitorService so clients can call public methods
      return MonitorService.this;
    }
  }

  @Override
  public void onCreate()  {
    super.onCreate();
    initialized = true;
  }

  // Process list
  private final ArrayList<HashMap<String, Object>> processList = new ArrayList<HashMap<String, Object>>();
  // Info Packages
  private final ArrayList<String> packages = new ArrayList<String>();
  // Suppress list
  private final ArrayList<String> suppress = new ArrayList<String>();
  // Repeat attempts for each stopped process
  private final HashMap<String, Integer> attempts = new HashMap<String, Integer>();

  @Override
  public IBinder onBind(Intent intent) {
    // Return the initialization status for activity binding
    return initialized? mBinder : null;
  }

  /**
   * Sets monitor service callback to handle scan results
   * @param callback calling activity
   */
  public void setCallback  (ServiceCallback callback) {
    this.callback = callback;
  }

  /**
   * Adds process to suppress list
   * @param packageName Package to suppress
   */
  public synchronized void addToSuppressList(String packageName) {
    if (suppress.indexOf(packageName) == -1) {
      // -1 for .indexOf mean this package not yet in list
      suppress.add(packageName);
      // A newly suppressed package starts with no counted attempts.
      attempts.remove(packageName);
    }
  }

  /**
   * Clears suppression list
   */
  public synchronized void clearSuppressList() {
    suppress.clear();
  }

  /**
   * Removes elements from suppress list
   * @param packageName element to remove
   * @return true if the element was in the list
   */
  public synchronized boolean delSuppressElement(String packageName){
    int index = suppress.indexOf(packageName);
    if (index != -1) {
      suppress.remove(index);
      return true;
    }
    return false;
  }


  /**
   * Checks suppress list for elements
   * @return true if suppress list has elements
   */
  synchronized private boolean hasSuppressElements(){
    return !suppress.isEmpty();
  }

  // Timer for main monitoring loop
  private Timer timer = null;
  // Posts callbacks to the thread that created the service
  private final Handler mHandler = new Handler();

  // Number of timer executions
  private int executionCount = 0;

  /**
   * Starts timer
   */
  public void start() {
    if (timer == null) {
      timer = new Timer ();
      // The first scan runs after half a second, then repeats every servicePeriod seconds; a
      // period of 2 gives 2000 ms between runs.
      timer.schedule(new MonitoringTimerTask(), 500, ((AppState)getApplication()).servicePeriod * 1000);
    }
  }

  /**
   * Cancels timer
   */
  public synchronized void stop() {
    if (timer != null) {
      timer.cancel();
      timer.purge();
      timer = null;
      // Attempt counts and the execution counter restart with the next start(), so the uncounted
      // first pass applies again.
      attempts.clear();
      executionCount = 0;
    }
  }

  /**
   * Checks timer
   * @return true if the timer is running
   */
  public boolean isStarted(){
    return timer != null;
  }

  // Data for monitoring
  private String foregroundPackage = "";
  private Long foregroundTime = 0L;

  /**
   * To report appropriate information for monitoring stream
   * @return package of current foreground app
   */
  public String  whatForeground(){
    return foregroundPackage;
  }

  /**
   * To report appropriate information for monitoring stream
   * @return time when the current foreground app came to foreground
   */
  public Long whenForeground() {
    return foregroundTime;
  }

  // Main monitoring task
  private class MonitoringTimerTask extends TimerTask{

    // Current worker thread
    Thread worker = null;
    // Current step of routine
    int step = 0;

    @Override
    public void run() {
      // An empty suppress list skips the whole scan, so no worker thread starts and executionCount
      // does not advance.
      if (!hasSuppressElements()) return;
      // Timer runs keep firing while a scan is still busy; this guard lets at most one worker run
      // at a time, and step shows in the log where it is stuck.
      if (worker != null)
        if (worker.isAlive()) {
          Log.v("HIB", "Skipping new instance, " + step);
          return;
        }
      // Just run in background thread, and post results ready for user just in case
      step = -1;
      worker = new Thread(new Runnable() {
        public void run(){
          final Bundle bundle = new Bundle();
          // Gather info, create user ready result
          step = 0;
          // Callbacks are posted to mHandler so the client receives them on the thread that
          // created the service rather than on the worker.
          mHandler.post(new Runnable() {
            public void run() {
              if (callback!= null) callback.sendProgress ("Scanning processes");
            }
          });
          step = 1;
          String current = AppState.instance.getForeground();
          // foregroundTime only changes when the foreground package changes, so it keeps the
          // moment the current app came to front.
          if (!current.equals(foregroundPackage)) {
            foregroundPackage = current;
            foregroundTime = System.currentTimeMillis();
          }
          step = 2;
          // The app now in front is dropped from the suppress list and reported under
          // BUNDLE_KEY_CURRENT, so it is not killed while the user is on it.
          if (delSuppressElement(current))
            bundle.putString(BUNDLE_KEY_CURRENT, current);
          step = 3;
          fillProcessList();
          step = 4;

          ArrayList<String> givenUp = checkTargets();

          step = 5;
          if (givenUp.size()>0)
            bundle.putStringArrayList(BUNDLE_KEY_GAVE_UP,givenUp);

          executionCount++;
          // Sending report to the callback
          mHandler.post(new Runnable() {
            public void run(){
              if (callback!=null) callback.sendResults(executionCount,bundle);
            }
          });

          step = 6;
          return;
        }
      });
      worker.start();
    }
  }


  /**
   * Checks if suppressed process is restarted,
   * kills it or force stops it if force stop is selected
   * @return list of processes given up on
   */
  synchronized private ArrayList<String> checkTargets() {
    ArrayList <String> giveUp = new ArrayList<>();
    for (String s : suppress) {
      // A package that is not running has its count reduced by one per scan and removed at zero,
      // so packages that stay stopped are slowly forgiven.
      if (packages.indexOf(s) == -1) {
        // Process is not running, decrement its attempt count
        Integer attemptCount = attempts.get(s);
        if (attemptCount != null) {
          attemptCount --;
          if (attemptCount <= 0) attempts.remove(s);
          else attempts.put(s, attemptCount);
          Log.v("HIB","Count for "+s+" decreased:"+attemptCount);
        }
        continue;
      }
      Integer attemptCount = attempts.get(s);
      int c;
      if (attemptCount == null) c=0; else c = attemptCount;
      // On the first scan after start() packages still running from before are only killed, not
      // counted as restarts.
      if (executionCount>0) {
        // The first run is not counted as an attempt
        c++;
        attempts.put(s, c);
      }
      Log.v("HIB", "process recreated:" + s + " " +c+" time");
      // With serviceAttempts 3, a package gets its fourth counted restart before it is force
      // stopped or given up on.
      if (c > ((AppState)getApplication()).serviceAttempts) {
        // Too many repeats
        // Copy list to delete later (to avoid ConcurrentModificationException loop)
        if (AppState.instance.forceStop) {
          Log.v("HIB","Try to force stop");
          ShellCommand.cmdForceStopPending(s);
        } else {
          Log.v("HIB","GIVE UP!");
          giveUp.add(s);
        }
      } else {
        // Less than threshold, just kill background processes
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        am.killBackgroundProcesses(s);
      }
    }
    // Given-up packages are removed after the loop because removing them inside the for-each over
    // suppress would throw ConcurrentModificationException.
    for (String s : giveUp) delSuppressElement(s);
    return giveUp;
  }

  // Process list reader without drawables, importance filter or extended properties
  private final ProcessList pl = new ProcessList(this) {
    @Override
    protected void prepareDrawableList(){}
    @Override
    protected boolean isFilteredByImportance(int i) { return false; };
    @Override
    protected void fillExtendedProperties(HashMap<String, Object> map,PackageManager pm,ActivityManager am,String packageName, boolean contained, int pid,
                                          int importance, int reason, int reasonPid, boolean isSystem) { };
  };

  private void fillProcessList() {
    pl.fillProcessList(processList, packages);
  }
}
