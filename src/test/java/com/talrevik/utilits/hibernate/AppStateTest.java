/*
 * Robolectric tests for the application object. They check that the hibernated list and the
 * service settings come back in a freshly created AppState, that the package lists stay consistent
 * as entries are added and removed, and that each status page counts the right list. They also
 * cover the reentrant lock, foreground tracking by the accessibility monitor, and the boot log
 * entry. state is the running application and prefs is its default shared preferences, so anything
 * written through one is visible through the other.
 */
package com.talrevik.utilits.hibernate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
  private final AppState state = Device.app();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(state);

  /** Starts the application anew, as Android does after a restart. */
  private AppState restart() {
    AppState fresh = new AppState();
    // Application.attach is not public, so reflection calls it. Passing the running app's base
    // context makes the fresh instance read the same preferences that the test wrote.
    ReflectionHelpers.callInstanceMethod(Application.class, fresh, "attach",
        ReflectionHelpers.ClassParameter.from(Context.class, state.getBaseContext()));
    fresh.onCreate();
    // Runs the tasks that onCreate posted to the main looper before the caller asserts.
    Device.idle();
    return fresh;
  }

  @Test
  public void hibernatedListAndSettingsSurviveARestart() {
    Device.idle();
    state.updatePackageList(new ArrayList<>(List.of("com.example.mail", "com.example.news")));
    // Writes directly under the preference keys. The asserts show how each key maps onto a field:
    // rehibernateAfterTimeout maps to rehibernateForeground, and rehibernateAfterTimeoutMinutes
    // maps to foregroundTimeout.
    prefs.edit().putBoolean("runService", true).putInt("servicePeriod", 8).putInt("serviceAttempts", 2)
        .putBoolean("rehibernateAfterTimeout", true).putInt("rehibernateAfterTimeoutMinutes", 3).commit();

    AppState fresh = restart();
    // The new instance is expected to register itself as the static instance.
    assertSame(fresh, AppState.instance);
    assertEquals(List.of("com.example.mail", "com.example.news"), fresh.listOfPackages);
    assertTrue(fresh.runService);
    assertEquals(8, fresh.servicePeriod);
    assertEquals(2, fresh.serviceAttempts);
    assertTrue(fresh.rehibernateForeground);
    assertEquals(3, fresh.foregroundTimeout);
    // showNotifications was never written, so its default of false is expected. That is why the
    // placeholder service is checked below instead of a notification.
    assertFalse(fresh.showNotifications);
    assertTrue(fresh.backgroundService.isStarted());
    // A true result shows that News was put back on the monitor's suppress list from the saved
    // package list.
    assertTrue(fresh.backgroundService.delSuppressElement("com.example.news"));
    // notifications are off: the placeholder service carried the ongoing notification
    assertEquals(AppState.NOTIFICATION_ID, shadowOf(fresh.fakeService).getLastForegroundNotificationId());
    // Stopping the monitor keeps its scans from running into later tests.
    fresh.backgroundService.stop();
  }

  @Test
  public void packageListChangesAreSaved() {
    state.listOfEliminated.add("b");
    state.listOfForeground.add("a");
    state.timeOfForeground.put("a", 1L);
    // Merging "a,b" and then "b,c" adds only "c". Duplicates are skipped, the order of first
    // addition is kept, and the merge empties listOfEliminated.
    state.updatePackageList(new ArrayList<>(List.of("a", "b")));
    state.updatePackageList(new ArrayList<>(List.of("b", "c")));
    assertEquals(List.of("a", "b", "c"), state.listOfPackages);
    assertTrue(state.listOfEliminated.isEmpty());
    assertEquals("a,b,c", prefs.getString("listOfPackages", null));

    // Removing "a" is expected to drop its foreground entry and its timestamp along with it.
    state.removeSelectedPackages(new ArrayList<>(List.of("a")));
    assertEquals("b,c", prefs.getString("listOfPackages", null));
    assertTrue(state.listOfForeground.isEmpty());
    assertTrue(state.timeOfForeground.isEmpty());

    // Clearing the list removes the preference key entirely instead of storing an empty string.
    state.removePackageList();
    assertTrue(state.listOfPackages.isEmpty());
    assertFalse(prefs.contains("listOfPackages"));
  }

  @Test
  public void listSizesFollowTheStatusPages() {
    state.listOfPackages.add("a");
    state.listOfEliminated.addAll(List.of("b", "c"));
    state.listOfInstalled.addAll(List.of("d", "e", "f"));
    // The three lists have different sizes (3, 1 and 2), so swapping any two page mappings would
    // fail.
    assertEquals(3, state.getListSize(PagerActivity.FRAGMENT_INSTALLED));
    assertEquals(1, state.getListSize(PagerActivity.FRAGMENT_LISTED));
    assertEquals(2, state.getListSize(PagerActivity.FRAGMENT_INSISTENT));
  }

  @Test
  public void lockIsReentrantAndHeldByOneThread() throws Exception {
    state.lock();
    state.lock();
    // Two locks and one unlock leave the lock held, which shows that it keeps a hold count.
    state.unlock();
    assertTrue(state.isLockedNow());
    AtomicBoolean other = new AtomicBoolean(true);
    Thread thread = new Thread(() -> {
      try {
        // other starts as true, so the assert also fails if the thread never returned a result.
        // lockNoWait must refuse while the test thread holds the lock.
        other.set(state.lockNoWait());
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    });
    thread.start();
    thread.join();
    assertFalse(other.get());
    state.unlock();
    assertFalse(state.isLockedNow());
  }

  @Test
  public void foregroundMonitorRecordsTheForegroundApp() {
    ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
    task.topActivity = new ComponentName("com.example.top", "com.example.top.Main");
    // The top task is the fallback that getForeground is expected to report once the monitor
    // unbinds.
    shadowOf(Device.activityManager()).setTasks(List.of(task));
    ForegroundMonitorV5d monitor = Robolectric.setupService(ForegroundMonitorV5d.class);
    monitor.onServiceConnected();
    AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
    event.setPackageName("com.example.news");
    // A window-state event names the foreground package directly and takes priority over the task
    // list.
    monitor.onAccessibilityEvent(event);
    assertEquals("com.example.news", state.getForeground());

    monitor.onUnbind(new Intent());
    assertEquals("com.example.top", state.getForeground());
  }

  @Test
  public void bootIsLogged() {
    // Restricting the broadcast to the app's own package delivers it only to this app's receivers.
    // idle then runs the receiver.
    state.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(state.getPackageName()));
    Device.idle();
    assertTrue(ShadowLog.getLogsForTag("HIB").stream().anyMatch(log -> log.msg.equals("Boot up")));
  }
}
