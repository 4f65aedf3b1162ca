package com.talrevik.utilits.hibernate;

import android.app.ActivityManager;
import android.os.Debug;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The device's part that Robolectric leaves out: the memory each running process uses, and a
 * list of running processes of the caller's own on every call, as a device hands one over.
 */
@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager {
  /** Proportional set size in kB by pid; a pid not in it uses none. */
  public static final Map<Integer, Integer> pss = new HashMap<>();

  /**
   * Returns one entry per pid, in the same order as the pids. The size in kB goes into otherPss,
   * and a pid with no entry reports 0.
   */
  @Implementation
  protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
    Debug.MemoryInfo[] result = new Debug.MemoryInfo[pids.length];
    for (int i = 0; i < pids.length; i++) {
      result[i] = new Debug.MemoryInfo();
      result[i].otherPss = pss.getOrDefault(pids[i], 0);
    }
    return result;
  }

  @Implementation
  @Override
  protected List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
    List<ActivityManager.RunningAppProcessInfo> processes = super.getRunningAppProcesses();
    // Hands out a new list on every call, so a caller that changes it cannot alter the shadow's
    // own list. A null list stays null.
    return processes == null ? null : new ArrayList<>(processes);
  }

  @Resetter
  public static void reset() {
    ShadowActivityManager.reset();
    pss.clear();
  }
}
