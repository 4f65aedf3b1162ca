package com.talrevik.utilits.hibernate;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric: mvn test -Dtest=Start. It plays only Android's part (the
 * installed apps and the running processes), prints the rows of the main screen and saves the
 * screen as target/hibernate.png. It asserts nothing, so the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  private static final String[][] DEVICE = {
    // package, label, importance, pid, PSS in kB
    {"com.example.mail", "Mail", "400", "2101", "30720"},
    {"com.example.news", "News", "400", "2102", "51200"},
    {"com.example.game", "Game", "500", "2103", "81920"},
    {"com.example.music", "Music", "130", "2104", "20480"},
    {"com.example.sync", "Sync", "300", "2105", "10240"},
    {"com.android.systemui", "System UI", "100", "2106", "40960"},
  };

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    List<RunningAppProcessInfo> processes = new ArrayList<>();
    for (String[] d : DEVICE) {
      ApplicationInfo ai = new ApplicationInfo();
      ai.packageName = d[0];
      ai.processName = d[0];
      ai.nonLocalizedLabel = d[1];
      if (d[0].startsWith("com.android.")) ai.flags |= ApplicationInfo.FLAG_SYSTEM;
      PackageInfo pi = new PackageInfo();
      pi.packageName = d[0];
      pi.applicationInfo = ai;
      shadowOf(app.getPackageManager()).installPackage(pi);
      RunningAppProcessInfo p = new RunningAppProcessInfo(d[0], Integer.parseInt(d[3]), new String[] {d[0]});
      p.importance = Integer.parseInt(d[2]);
      processes.add(p);
      ShadowProcessMemory.pss.put(p.pid, Integer.parseInt(d[4]));
    }
    ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    shadowOf(am).setProcesses(processes);
    shadowOf(Looper.getMainLooper()).idle();

    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    HibernateActivity activity = Robolectric.buildActivity(HibernateActivity.class, launcher).setup().visible().get();
    shadowOf(Looper.getMainLooper()).idle();

    System.out.println(activity.getTitle());
    ListView list = activity.findViewById(R.id.id_process_listview);
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      System.out.println("  " + ((TextView) row.findViewById(android.R.id.text1)).getText()
          + " | " + ((TextView) row.findViewById(android.R.id.text2)).getText());
    }

    View screen = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/hibernate.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screen saved as target/hibernate.png");
  }
}
