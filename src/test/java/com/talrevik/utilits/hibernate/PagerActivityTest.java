/*
 * Robolectric tests for the three-page status screen: installed, hibernated and insistent apps.
 * Setup installs three apps, lists Mail and News as hibernated, and lists Game as insistent. Pages
 * are reached by selecting them, because the pager creates a fragment only when its page is shown
 * or next to the shown one. The installed page loads in the background and is polled. The monitor
 * is stopped after each test, because changes to the lists restart it.
 */
package com.talrevik.utilits.hibernate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PagerActivityTest {
  private final AppState state = Device.app();
  private ActivityController<PagerActivity> controller;
  private PagerActivity activity;
  private ViewPager pager;

  @Before
  public void device() {
    Device.install("com.example.mail", Html.fromHtml("<b>Mail</b>"), false);
    Device.install("com.example.news", "News", false);
    Device.install("com.example.game", "Game", false);
    state.listOfPackages.add("com.example.mail");
    state.listOfPackages.add("com.example.news");
    state.listOfEliminated.add("com.example.game");
  }

  /** Adding and removing apps restarts the monitor; its scans must not reach later tests. */
  @After
  public void stopMonitor() {
    state.backgroundService.stop();
  }

  private void open(Intent intent) {
    Device.idle();
    // visible() attaches the window so the pages and list rows can lay out. Both idles run the
    // work posted to the main looper.
    controller = Robolectric.buildActivity(PagerActivity.class, intent).setup().visible();
    activity = controller.get();
    pager = activity.findViewById(R.id.pager);
    Device.idle();
  }

  private android.view.View pageView(int number) {
    pager.setCurrentItem(number);
    Device.idle();
    // The tag follows the fragment pager's "android:switcher:<view id>:<position>" scheme.
    // Selecting the page first makes sure its fragment exists.
    return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + number).getView();
  }

  private ListView page(int number) {
    return pageView(number).findViewById(R.id.hibernated_list);
  }

  private List<String> packages(ListView list) {
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
    }
    return rows;
  }

  /** Waits for the installed apps that load in the background. */
  private ListView installedPage() throws InterruptedException {
    ListView list = page(PagerActivity.FRAGMENT_INSTALLED);
    // The adapter stays null until the load finishes. The loop polls for up to about 5 seconds and
    // idles the looper each round so the result can be delivered.
    for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
      Thread.sleep(50);
      Device.idle();
    }
    return list;
  }

  @Test
  public void statusScreenShowsThreePagesWithTitlesAndCounts() {
    open(new Intent(state, PagerActivity.class));
    // Without extras, the screen opens on the hibernated page. The title count is the size of that
    // list.
    assertEquals(PagerActivity.FRAGMENT_LISTED, pager.getCurrentItem());
    assertEquals("Status (2)", activity.getTitle().toString());
    assertEquals("Installed", pager.getAdapter().getPageTitle(0));
    assertEquals("Hibernated", pager.getAdapter().getPageTitle(1));
    assertEquals("Insistent", pager.getAdapter().getPageTitle(2));
    assertEquals(List.of("com.example.mail", "com.example.news"), packages(page(PagerActivity.FRAGMENT_LISTED)));
    ListView insistent = page(PagerActivity.FRAGMENT_INSISTENT);
    assertEquals(List.of("com.example.game"), packages(insistent));
    // Insistent rows are shown but cannot be checked.
    assertFalse(insistent.getAdapter().getView(0, null, insistent).isEnabled());
  }

  @Test
  public void installedAppsAreAddedAfterTheWarningOnce() throws Exception {
    open(new Intent(state, PagerActivity.class));
    ListView installed = installedPage();
    List<String> apps = packages(installed);
    assertTrue(apps.containsAll(List.of("com.example.game", "com.example.mail", "com.example.news")));
    int game = apps.indexOf("com.example.game");
    // Game is checked on the installed page. Hibernating from that page first asks for
    // confirmation, and the positive button accepts.
    Device.tap(installed, game, 300);
    shadowOf(activity).clickMenuItem(R.id.options_hibernate);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Device.idle();

    // Game is appended after the existing entries. The warning flag is saved, the row becomes
    // disabled, and the hibernated page grows to three rows.
    assertEquals(List.of("com.example.mail", "com.example.news", "com.example.game"), state.listOfPackages);
    assertTrue(PreferenceManager.getDefaultSharedPreferences(state).getBoolean("installedWarning", false));
    assertFalse(installed.getAdapter().getView(game, null, installed).isEnabled());
    assertEquals(3, page(PagerActivity.FRAGMENT_LISTED).getAdapter().getCount());
  }

  @Test
  public void hibernatedPageSelectsClearsAndRemoves() {
    open(new Intent(state, PagerActivity.class));
    ListView listed = page(PagerActivity.FRAGMENT_LISTED);
    // Select all and clear all act on the current page. Row 1 stands for every row.
    shadowOf(activity).clickMenuItem(R.id.options_hlist_select_all);
    assertTrue(((android.widget.CheckBox) listed.getAdapter().getView(1, null, listed).findViewById(R.id.checkbox)).isChecked());
    shadowOf(activity).clickMenuItem(R.id.options_hlist_clear_all);
    assertFalse(((android.widget.CheckBox) listed.getAdapter().getView(1, null, listed).findViewById(R.id.checkbox)).isChecked());

    // Row 0 (Mail) is checked and removed. Removal updates the list, the saved preference and the
    // visible rows.
    Device.tap(listed, 0, 300);
    shadowOf(activity).clickMenuItem(R.id.options_hlist_remove);
    assertEquals(List.of("com.example.news"), state.listOfPackages);
    assertEquals("com.example.news", PreferenceManager.getDefaultSharedPreferences(state).getString("listOfPackages", ""));
    assertEquals(List.of("com.example.news"), packages(listed));
  }

  @Test
  public void longClickOpensAppDetailsAndHomeReturnsToTheMainScreen() {
    open(new Intent(state, PagerActivity.class));
    ListView listed = page(PagerActivity.FRAGMENT_LISTED);
    listed.getOnItemLongClickListener().onItemLongClick(listed, listed.getChildAt(1), 1, 1);
    // The details screen is expected to start from the application context. PropertyBroker adds a
    // new-task flag for that case.
    Intent details = shadowOf(state).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
    assertEquals("package:com.example.news", details.getDataString());

    // The home button starts the main screen and finishes this one.
    shadowOf(activity).clickMenuItem(android.R.id.home);
    assertEquals(HibernateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void searchFiltersEveryPage() {
    // With hibernatedlist set to false, the screen opens on the insistent page.
    open(new Intent(state, PagerActivity.class).putExtra("hibernatedlist", false));
    assertEquals(PagerActivity.FRAGMENT_INSISTENT, pager.getCurrentItem());
    // Creating the hibernated page's fragment before the search makes sure it exists to be
    // filtered.
    page(PagerActivity.FRAGMENT_LISTED);
    controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "MAIL"));
    Device.idle();

    // The query is matched case-insensitively and shown in lowercase, followed by a match count.
    assertEquals("\"mail\" (1/2)", activity.getTitle().toString());
    assertEquals(List.of("com.example.mail"), packages(page(PagerActivity.FRAGMENT_LISTED)));
    assertEquals(0, page(PagerActivity.FRAGMENT_INSISTENT).getAdapter().getCount());
    TextView empty = pageView(PagerActivity.FRAGMENT_INSISTENT).findViewById(R.id.no_hibernated);
    // A page with no matches shows its empty view, which names the query.
    assertEquals("Not found: mail", empty.getText().toString());
  }
}
