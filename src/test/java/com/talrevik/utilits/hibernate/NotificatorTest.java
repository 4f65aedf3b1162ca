/*
 * Robolectric tests for the app's notifications. Each notification's tap intent is opened in the
 * status screen to check which page it selects. The third argument chooses between the insistent
 * page and the hibernated page, and a fourth argument replaces the summary text. A separate test
 * checks the warning that points to the accessibility settings.
 */
package com.talrevik.utilits.hibernate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificatorTest {
  private final AppState state = Device.app();

  private int pageOpenedBy(Notification notification) {
    // The saved intent is the one wrapped in the PendingIntent. Its flags must reuse an open
    // status screen instead of stacking a new one.
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, tap.getFlags());
    // Opening the status screen with the tap intent shows which page the notification leads to.
    PagerActivity status = Robolectric.buildActivity(PagerActivity.class, tap).setup().get();
    return ((ViewPager) status.findViewById(R.id.pager)).getCurrentItem();
  }

  @Test
  public void notificationsOpenTheStatusScreenOnTheirPage() {
    Device.idle();
    // false leads to the insistent page. The detail text goes into the big text and the first
    // argument into the summary.
    Notification insistent = state.notificator.showNotification("Changes found", "Insistent: [a.b.c]", false);
    assertEquals("Hibernate", insistent.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Insistent: [a.b.c]", insistent.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    assertEquals("Changes found", insistent.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
    assertEquals(R.drawable.hi24, insistent.icon);
    assertEquals(PagerActivity.FRAGMENT_INSISTENT, pageOpenedBy(insistent));

    // true leads to the hibernated page, and the extra argument replaces the summary.
    Notification hibernated = state.notificator.showNotification("Processes hibernated: 1", "Hibernated: a.b.c; ", true, "Service started");
    assertEquals("Service started", hibernated.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
    assertEquals(PagerActivity.FRAGMENT_LISTED, pageOpenedBy(hibernated));
  }

  @Test
  public void warnsWhenTheForegroundMonitorIsOff() throws Exception {
    Device.idle();
    // The warning is expected only after a real-time delay, so the test sleeps instead of only
    // idling the looper.
    Thread.sleep(1500);
    NotificationManager nm = (NotificationManager) state.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification warning = shadowOf(nm).getNotification(AppState.NOTIFICATION_ANDROID5_ID);
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(warning.contentIntent).getSavedIntent().getAction());
    assertEquals(state.getString(R.string.android5_details), warning.extras.getString(Notification.EXTRA_TEXT));
  }
}
