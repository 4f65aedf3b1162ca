/*
 * Robolectric tests for the main process list. Setup installs six packages, one of them a system
 * app, and reports eight running processes with Android importance values. Each process uses as
 * many MB as its pid, which gives the rows a known memory figure and a known sort order. The tests
 * read rows through the adapter, drive the filter dialog, the sort popup and the options menu, and
 * check kills, toasts, saved lists, the monitor service and notifications. The icon resizer is
 * also checked against the system icon size.
 */
package com.talrevik.utilits.hibernate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HibernateActivityTest {
  private final AppState state = Device.app();
  private HibernateActivity activity;
  private ListView list;

  @Before
  public void device() {
    // The HTML-styled label must appear as plain text "Mail" in the rows.
    Device.install("com.example.mail", Html.fromHtml("<b>Mail</b>"), false);
    Device.install("com.example.news", "News", false);
    Device.install("com.android.systemui", "System UI", true);
    Device.install("com.example.music", "Music", false);
    Device.install("com.example.sync", "Sync", false);
    Device.install("com.example.maps", "Maps", false);
    // Reason code 2 with reason pid 11 is expected to show as "service for PID:11
    // com.example.mail" in Music's row.
    RunningAppProcessInfo music = Device.process("com.example.music", 15, 130);
    music.importanceReasonCode = 2;
    music.importanceReasonPid = 11;
    // com.example.top has no installed package, so it exercises the unknown-app row. Maps has two
    // processes, and the ":remote" one names its package explicitly.
    Device.run(
        Device.process("com.example.mail", 11, 400),
        Device.process("com.example.news", 12, 500),
        Device.process("com.android.systemui", 13, 400),
        Device.process("com.example.top", 14, 100),
        music,
        Device.process("com.example.sync", 16, 300),
        Device.process("com.example.maps:remote", 17, 230, "com.example.maps"),
        Device.process("com.example.maps", 18, 400));
    Device.idle();
    // visible() attaches the window so the list can lay out its rows. The idle that follows runs
    // the list loading that was posted to the main looper.
    activity = Robolectric.buildActivity(HibernateActivity.class).setup().visible().get();
    Device.idle();
    list = activity.findViewById(R.id.id_process_listview);
  }

  private TextView view(int position, int id) {
    // With a null convertView, the adapter builds a fresh row, so each read shows its current
    // data.
    return list.getAdapter().getView(position, null, list).findViewById(id);
  }

  private String text(int position, int id) {
    return view(position, id).getText().toString();
  }

  /** Opens the filter menu and taps the item with the given title prefix. */
  private List<String> filter(String tap) {
    shadowOf(activity).clickMenuItem(R.id.options_filter);
    Device.idle();
    ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
    List<String> titles = new ArrayList<>();
    // The titles are collected before any tap, so they show the counts as they were when the
    // dialog opened.
    for (int i = 0; i < menu.getAdapter().getCount(); i++) titles.add(menu.getAdapter().getItem(i).toString());
    // A null prefix only opens the dialog and reads it. Otherwise, every title starting with the
    // prefix is clicked.
    for (int i = 0; tap != null && i < titles.size(); i++) {
      if (titles.get(i).startsWith(tap)) shadowOf(menu).performItemClick(i);
    }
    Device.idle();
    return titles;
  }

  @Test
  public void mainScreenListsTheRunningProcesses() {
    // The default filter leaves four rows, shown in label order. The title count matches the
    // number of rows.
    assertEquals("Hibernate (4)", activity.getTitle().toString());
    assertEquals(List.of(
        "Mail | com.example.mail, PID:11, Background, 11MB",
        "Maps | com.example.maps, PID:17, Priority 230, 17MB",
        "News | com.example.news, PID:12, Empty, 12MB",
        "System UI | com.android.systemui, PID:13, Background, 13MB"), Device.rows(list));
    // Row 3 is System UI, the only system app, and it is drawn in yellow.
    assertEquals(Color.rgb(255, 255, 0), view(3, android.R.id.text1).getCurrentTextColor());
  }

  @Test
  public void refreshListsEachPackageOnceWithTheProcessesSharingIt() {
    // One process serves both Mail and News, and a second Mail process has pid 22. A single joined
    // row is expected, and the pid 22 process gets no row of its own, because its package is
    // already listed.
    RunningAppProcessInfo shared = Device.process("com.example.shared", 21, 400, "com.example.mail", "com.example.news");
    shared.importanceReasonCode = 1;
    shared.importanceReasonPid = 22;
    Device.run(shared, Device.process("com.example.mail", 22, 500));
    shadowOf(activity).clickMenuItem(R.id.options_refresh);
    assertEquals(List.of("Mail / News | com.example.mail, com.example.news, PID:21, Background, provider for PID:22 "
        + "com.example.mail, 21MB"), Device.rows(list));
  }

  @Test
  public void rowColoursMarkForegroundInsistentAndDisabledRows() {
    state.listOfForeground.add("com.example.mail");
    state.listOfEliminated.add("com.example.news");
    // Turning on the Foreground category adds the uninstalled com.example.top, which makes five
    // rows.
    filter("Foreground");
    assertEquals("Hibernate (5)", activity.getTitle().toString());
    assertEquals("Mail", text(0, android.R.id.text1));
    // Mail is in listOfForeground and is drawn green. Row 2 is News, which is in listOfEliminated
    // and is drawn orange.
    assertEquals(Color.rgb(0, 192, 0), view(0, android.R.id.text1).getCurrentTextColor());
    assertEquals(Color.rgb(255, 128, 0), view(2, android.R.id.text1).getCurrentTextColor());
    // com.example.top is not installed: shown with the default icon, disabled and dimmed
    assertEquals("Unknown | com.example.top, PID:14, Foreground, 14MB", Device.rows(list).get(4));
    assertFalse(list.getAdapter().getView(4, null, list).isEnabled());
    // Alpha 128 means the disabled row's text is drawn at half opacity.
    assertEquals(128, Color.alpha(view(4, android.R.id.text1).getCurrentTextColor()));
  }

  @Test
  public void filterTogglesEachCategoryWithItsCount() {
    // Each category title carries its process count after " : ". The divider and the two actions
    // follow the categories.
    assertEquals(List.of("Foreground : 1", "Perceptible : 1", "Visible : 0", "Service : 1", "Background : 2",
        "Empty : 1", state.getString(R.string.hr), "Select all", "Apply"), filter("Perceptible"));
    assertTrue(Device.rows(list).contains(
        "Music | com.example.music, PID:15, Perceptible, service for PID:11 com.example.mail, 15MB"));

    // Turning Background off removes Mail and System UI. Maps, News and the Music row added by
    // "Perceptible" remain.
    filter("Background");
    assertEquals("Hibernate (3)", activity.getTitle().toString());
    // Flags is indexed in the dialog's category order, so Background is slot 4.
    assertFalse(state.Flags[4]);

    filter("Select all");
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      assertTrue(((android.widget.CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.checkbox)).isChecked());
    }
    // Apply keeps the filter that is already chosen, so the count stays at 3.
    filter("Apply");
    assertEquals("Hibernate (3)", activity.getTitle().toString());
  }

  @Test
  public void sortPopupRefillsInTheChosenOrder() {
    activity.findViewById(R.id.menu_sort).performClick();
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    assertTrue(shadowOf(popup).isShowing());
    // Each entry is a menu item id followed by the expected pids from top to bottom. Memory order
    // is descending and comes out as 17, 13, 12, 11, because memory equals pid. Package order is
    // alphabetical by package name. Priority order is ascending importance: 230, then the two
    // 400s, then 500.
    int[][] orders = {
      {R.id.menu_sort_by_memory, 17, 13, 12, 11},
      {R.id.menu_sort_by_package, 13, 11, 17, 12},
      {R.id.menu_sort_by_priority, 17, 11, 13, 12},
      {R.id.menu_sort_by_name, 11, 17, 12, 13},
    };
    for (int[] order : orders) {
      shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(order[0]));
      for (int i = 1; i < order.length; i++) {
        // The trailing comma stops "PID:1" from matching inside "PID:11".
        assertTrue(text(i - 1, android.R.id.text2).contains("PID:" + order[i] + ","));
      }
    }
  }

  @Test
  public void hibernateKillsTheCheckedAppsAndWithTheServiceKeepsThem() {
    state.runService = true;
    state.showNotifications = true;
    // A tap at x 300 falls outside the icon, so it checks the row. Rows 0 and 2 are Mail and News.
    Device.tap(list, 0, 300);
    Device.tap(list, 2, 300);
    shadowOf(activity).clickMenuItem(R.id.options_hibernate);
    Device.idle();

    // The shadow records the last package passed to a background kill, and News was killed after
    // Mail.
    assertEquals("com.example.news", shadowOf(Device.activityManager()).getBackgroundPackage());
    assertEquals("Hibernated: com.example.mail; com.example.news; ", ShadowToast.getTextOfLatestToast());
    // With the service on, the hibernated packages are added to the list and saved, and the
    // monitor is started with them on its suppress list.
    assertEquals(List.of("com.example.mail", "com.example.news"), state.listOfPackages);
    assertEquals("com.example.mail,com.example.news",
        PreferenceManager.getDefaultSharedPreferences(state).getString("listOfPackages", ""));
    assertTrue(state.backgroundService.isStarted());
    assertTrue(state.backgroundService.delSuppressElement("com.example.news"));
    NotificationManager nm = (NotificationManager) state.getSystemService(Context.NOTIFICATION_SERVICE);
    assertNotNull(shadowOf(nm).getNotification(AppState.NOTIFICATION_ID));
    // Stopping the monitor keeps its scans from reaching later tests.
    state.backgroundService.stop();
  }

  @Test
  public void hibernateWithoutTheServiceOnlyKillsAndNothingCheckedAsksForSome() {
    shadowOf(activity).clickMenuItem(R.id.options_hibernate);
    // With nothing checked, the activity only shows a prompt. Row 1 (Maps) is then checked.
    assertEquals(state.getString(R.string.select_some), ShadowToast.getTextOfLatestToast());
    Device.tap(list, 1, 300);
    shadowOf(activity).clickMenuItem(R.id.options_hibernate);
    assertEquals("com.example.maps", shadowOf(Device.activityManager()).getBackgroundPackage());
    // Without the service, the kill does not record anything in listOfPackages.
    assertTrue(state.listOfPackages.isEmpty());
  }

  @Test
  public void tapOnTheIconOpensTheAppDetails() {
    // A tap at x 1 lands on the icon, which opens the system details screen instead of checking
    // the row.
    Device.tap(list, 2, 1);
    Intent details = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
    assertEquals("package:com.example.news", details.getDataString());
  }

  @Test
  public void settingsResultStartsOrStopsTheService() {
    shadowOf(activity).clickMenuItem(R.id.options_settings);
    Intent settings = shadowOf(activity).getNextStartedActivity();
    state.runService = true;
    // The settings flags are changed directly on state, and the result then makes the activity
    // apply them.
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    assertTrue(state.backgroundService.isStarted());
    assertEquals(AppState.NOTIFICATION_ID, shadowOf(state.backgroundService).getLastForegroundNotificationId());

    state.listOfPackages.add("com.example.mail");
    state.runService = false;
    state.showNotifications = true;
    // The second result turns the service off. The list is expected to be cleared and, because
    // notifications are on, a manual-hibernation notification is expected.
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    assertFalse(state.backgroundService.isStarted());
    assertTrue(state.listOfPackages.isEmpty());
    NotificationManager nm = (NotificationManager) state.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals(state.getString(R.string.manual_hibernation),
        shadowOf(nm).getNotification(AppState.NOTIFICATION_ID).extras.getString("android.text"));
  }

  @Test
  public void iconResizerFitsIconsIntoTheSystemSize() {
    HibernateActivity.IconResizer resizer = new HibernateActivity.IconResizer();
    int size = resizer.getDefaultSize();
    // Covers three cases: a larger icon is scaled down to exactly the default size, a smaller one
    // is scaled up to it, and one that already fits comes back as the same object.
    Drawable large = resizer.createIconThumbnail(icon(size * 2, size * 3 / 2));
    assertEquals(size, large.getIntrinsicWidth());
    assertEquals(size, large.getIntrinsicHeight());
    Drawable small = resizer.createIconThumbnail(icon(size / 2, size / 2));
    assertEquals(size, small.getIntrinsicWidth());
    Drawable fits = icon(size, size / 2);
    assertSame(fits, resizer.createIconThumbnail(fits));
  }

  private Drawable icon(int width, int height) {
    return new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
  }
}
