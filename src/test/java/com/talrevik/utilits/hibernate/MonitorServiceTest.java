/*
 * Robolectric tests for the monitor service that runs scans on its own thread. Setup installs Mail
 * and News, reports both as running, takes the app's monitor, and shortens the period and attempts
 * to 1 each. Tests fill the suppress list, start the monitor, and poll with await until the
 * expected state appears. The monitor is stopped after each test.
 */
package com.talrevik.utilits.hibernate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {
  private static final String MAIL = "com.example.mail";
  private static final String NEWS = "com.example.news";
  private final AppState state = Device.app();
  private MonitorService monitor;

  @Before
  public void device() {
    Device.install(MAIL, "Mail", false);
    Device.install(NEWS, "News", false);
    running(true);
    Device.idle();
    monitor = state.backgroundService;
    state.servicePeriod = 1;
    state.serviceAttempts = 1;
  }

  @After
  public void stop() {
    monitor.stop();
  }

  private void running(boolean mail) {
    // Pid 11 belongs either to Mail or to another package, so a test can make Mail look stopped
    // without changing the rest of the list.
    Device.run(Device.process(mail ? MAIL : "com.example.other", 11, 400), Device.process(NEWS, 12, 400));
  }

  private void foreground(String pkg) {
    ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
    task.topActivity = new ComponentName(pkg, pkg + ".Main");
    shadowOf(Device.activityManager()).setTasks(List.of(task));
  }

  private static void await(BooleanSupplier done) throws InterruptedException {
    // Polls up to 200 times, 50 ms apart, for about 10 seconds. Each round runs the main looper so
    // work posted from the monitor thread can complete. The final assert fails if the time runs
    // out.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
      Device.idle();
    }
    assertTrue(done.getAsBoolean());
  }

  @Test
  public void monitorKillsReturningAppsAndGivesUpOnInsistentOnes() throws Exception {
    state.showNotifications = true;
    monitor.addToSuppressList(MAIL);
    monitor.start();
    // Mail never stops running, so once the attempts are used up, the monitor is expected to kill
    // it, list it as insistent, and drop it from the suppress list.
    await(() -> state.listOfEliminated.contains(MAIL));

    assertEquals(MAIL, shadowOf(Device.activityManager()).getBackgroundPackage());
    assertFalse(monitor.delSuppressElement(MAIL));
    NotificationManager nm = (NotificationManager) state.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals("Insistent: [" + MAIL + "]",
        shadowOf(nm).getNotification(AppState.NOTIFICATION_ID).extras.getString("android.text"));
  }

  @Test
  public void attemptsSkipTheFirstScanAndCountDownWhileTheAppIsStopped() throws Exception {
    List<Integer> gaveUp = new ArrayList<>();
    int[] scans = {0};
    // The callback records each scan's count. It makes Mail look stopped only in the process list
    // set after scan 2, and it notes every scan that reports a give-up list. The test expects the
    // first give-up at scan 5.
    monitor.setCallback(new MonitorService.ServiceCallback() {
      public void sendResults(int count, Bundle data) {
        scans[0] = count;
        if (data.getStringArrayList(MonitorService.BUNDLE_KEY_GAVE_UP) != null) gaveUp.add(count);
        running(count != 2);
      }

      public void sendProgress(String progress) {}
    });
    monitor.addToSuppressList(MAIL);
    monitor.start();
    await(() -> scans[0] >= 5);
    assertEquals(List.of(5), gaveUp);
  }

  @Test
  public void forceStopReplacesGivingUpWhenTheHelperIsOn() throws Exception {
    // In force-stop mode, the monitor is expected to write the package name to this file. The file
    // is deleted first, so its existence shows that the write happened.
    File pkg = new File("/data/local/tmp/wuh_pkg.txt");
    pkg.getParentFile().mkdirs();
    pkg.delete();
    state.forceStop = true;
    state.serviceAttempts = 0;
    monitor.addToSuppressList(MAIL);
    monitor.start();
    await(() -> pkg.exists());
    assertEquals(MAIL, Files.readString(pkg.toPath()).trim());
    // In force-stop mode, Mail is neither listed as insistent nor taken off the suppress list.
    assertTrue(state.listOfEliminated.isEmpty());
    assertTrue(monitor.delSuppressElement(MAIL));
    pkg.delete();
  }

  @Test
  public void foregroundAppLeavesTheSuppressListAndIsRehibernatedAfterTheTimeout() throws Exception {
    state.rehibernateForeground = true;
    // Mail was opened just now, so it is not yet due for rehibernation. News is in the foreground
    // and on the suppress list together with an idle package.
    state.listOfForeground.add(MAIL);
    state.timeOfForeground.put(MAIL, System.currentTimeMillis());
    foreground(NEWS);
    monitor.addToSuppressList(NEWS);
    monitor.addToSuppressList("com.example.idle");
    monitor.start();
    // The foreground app is expected to move into listOfForeground and leave the suppress list,
    // while Mail stays.
    await(() -> state.listOfForeground.contains(NEWS));
    assertFalse(monitor.delSuppressElement(NEWS));
    assertTrue(state.listOfForeground.contains(MAIL));

    // A zero timeout makes Mail due at once, so it is killed and put back on the suppress list.
    state.foregroundTimeout = 0;
    await(() -> !state.listOfForeground.contains(MAIL));
    assertEquals(MAIL, shadowOf(Device.activityManager()).getBackgroundPackage());
    assertTrue(monitor.delSuppressElement(MAIL));
  }

  @Test
  public void screenOffRehibernatesTheAppsOpenedBefore() {
    state.rehibernateForeground = true;
    state.listOfForeground.add(MAIL);
    state.listOfForeground.add(NEWS);
    state.timeOfForeground.put(MAIL, 1L);
    foreground(NEWS);
    // Screen off is expected to rehibernate every app opened before. Mail is killed last and both
    // lists are cleared, and both packages return to the suppress list.
    state.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    Device.idle();

    assertEquals(MAIL, shadowOf(Device.activityManager()).getBackgroundPackage());
    assertTrue(state.listOfForeground.isEmpty());
    assertTrue(state.timeOfForeground.isEmpty());
    assertTrue(monitor.delSuppressElement(MAIL));
    assertTrue(monitor.delSuppressElement(NEWS));
  }
}
