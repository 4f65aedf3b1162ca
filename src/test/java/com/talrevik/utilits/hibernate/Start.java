package com.talrevik.utilits.hibernate;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric: mvn test -Dtest=Start. It plays only Android's part (the
 * installed apps and the running processes), prints the rows of the main screen and saves the
 * screen as target/hibernate.png. It asserts nothing, so the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  /**
   * Only com.android.systemui is installed with the flag set to true.
   */
  @Test
  public void start() throws Exception {
    Device.install("com.example.mail", "Mail", false);
    Device.install("com.example.news", "News", false);
    Device.install("com.example.game", "Game", false);
    Device.install("com.example.music", "Music", false);
    Device.install("com.example.sync", "Sync", false);
    Device.install("com.android.systemui", "System UI", true);
    Device.run(
        Device.process("com.example.mail", 30, 400),
        Device.process("com.example.news", 50, 400),
        Device.process("com.example.game", 80, 500),
        Device.process("com.example.music", 20, 130),
        Device.process("com.example.sync", 10, 300),
        Device.process("com.android.systemui", 40, 400));
    Device.idle();

    // Starts the activity with the same intent a launcher would use.
    Intent launcher = Device.app().getPackageManager().getLaunchIntentForPackage(Device.app().getPackageName());
    HibernateActivity activity = Robolectric.buildActivity(HibernateActivity.class, launcher).setup().visible().get();
    Device.idle();

    System.out.println(activity.getTitle());
    for (String row : Device.rows(activity.findViewById(R.id.id_process_listview))) System.out.println("  " + row);

    View screen = activity.getWindow().getDecorView();
    // The decor view has a size only after visible() has laid it out. Native graphics mode makes
    // draw() produce real pixels.
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/hibernate.png")) {
      // PNG is lossless, so the quality value 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screen saved as target/hibernate.png");
  }
}
