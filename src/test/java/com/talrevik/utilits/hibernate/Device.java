package com.talrevik.utilits.hibernate;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;

/** Android's part in the tests: the installed apps and the running processes. */
class Device {
  static AppState app() {
    // The cast holds only while the test application is AppState.
    return (AppState) RuntimeEnvironment.getApplication();
  }

  static void idle() {
    // Runs everything posted to the main looper; tests call this after each step that posts work.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static ActivityManager activityManager() {
    return (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
  }

  static void install(String pkg, CharSequence label, boolean system) {
    ApplicationInfo ai = new ApplicationInfo();
    ai.packageName = pkg;
    // The process name equals the package, so process() entries match installed apps.
    ai.processName = pkg;
    // A non-localized label is shown as it is, with no resource lookup.
    ai.nonLocalizedLabel = label;
    if (system) ai.flags |= ApplicationInfo.FLAG_SYSTEM;
    PackageInfo pi = new PackageInfo();
    pi.packageName = pkg;
    pi.applicationInfo = ai;
    shadowOf(app().getPackageManager()).installPackage(pi);
  }

  static RunningAppProcessInfo process(String name, int pid, int importance, String... packages) {
    // Without packages, the process carries one package named like the process.
    RunningAppProcessInfo p = new RunningAppProcessInfo(name, pid, packages.length == 0 ? new String[] {name} : packages);
    p.importance = importance;
    return p;
  }

  /** Taps a row of the list at the given distance from its left edge (the icon is at the left). */
  static void tap(ListView list, int position, float x) {
    // A down followed by a cancel records where the finger went without a click; the click below
    // then acts on that position.
    list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
    list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, x, 5, 0));
    // Layout creates the child rows, so getChildAt returns a view.
    list.layout(0, 0, 320, 400);
    list.performItemClick(list.getChildAt(position), position, position);
  }

  /** The rows that the process list shows: "label | properties". */
  static List<String> rows(ListView list) {
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      // A null convertView builds a fresh row each time.
      View row = list.getAdapter().getView(i, null, list);
      rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
          + ((TextView) row.findViewById(android.R.id.text2)).getText());
    }
    return rows;
  }

  /** Reports the processes running, each using as many MB of memory as its pid. */
  static void run(RunningAppProcessInfo... processes) {
    List<RunningAppProcessInfo> list = new ArrayList<>();
    for (RunningAppProcessInfo p : processes) {
      list.add(p);
      // pss is in KB: PID 11 stores 11264 KB, shown as 11MB.
      ShadowProcessMemory.pss.put(p.pid, p.pid * 1024);
    }
    shadowOf(activityManager()).setProcesses(list);
  }
}
