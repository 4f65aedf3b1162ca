/*
 * Drives SettingsActivity through its preference list under Robolectric and checks what reaches
 * the shared AppState, the default shared preferences and the activity result. Each test opens the
 * screen with open(), changes rows by their preference key through slide and click, and then reads
 * the outcome after press taps OK or Cancel.
 */
package com.talrevik.utilits.hibernate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
  /**
   * The application object serves as the Context for preferences and strings, and its fields are
   * where accepted settings land.
   */
  private final AppState state = Device.app();
  private SettingsActivity activity;

  /**
   * Calls Device.idle both before building the activity and after making it visible, and keeps the
   * activity in the field the other helpers read, so it must run before any of them.
   */
  private SettingsActivity open() {
    Device.idle();
    activity = Robolectric.buildActivity(SettingsActivity.class).setup().visible().get();
    Device.idle();
    return activity;
  }

  /**
   * Scans the adapter for a Preference whose key matches and returns its index, skipping any item
   * that is not a Preference; a missing key fails the test with the key as the message.
   */
  private int position(String key) {
    ListView list = activity.getListView();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Object item = list.getAdapter().getItem(i);
      if (item instanceof Preference && key.equals(((Preference) item).getKey())) return i;
    }
    throw new AssertionError(key);
  }

  /** The row of the preference as the settings list shows it. */
  private View row(String key) {
    return activity.getListView().getAdapter().getView(position(key), null, activity.getListView());
  }

  private void click(String key) {
    // The adapter index serves as both the position and the id of the simulated tap.
    activity.getListView().performItemClick(row(key), position(key), position(key));
  }

  /**
   * Sets progress on the row's own seek bar; the tests show that the stored value is the progress
   * plus one, so progress 9 stores 10.
   */
  private void slide(String key, int progress) {
    ((SeekBar) row(key).findViewById(R.id.seekBarPrefSeekBar)).setProgress(progress);
  }

  /**
   * The OK and Cancel buttons live in the last adapter row, so that row is built and the button is
   * looked up inside it; the idle afterwards runs before any assertion reads the result of the
   * click.
   */
  private void press(int button) {
    ListView list = activity.getListView();
    View buttons = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    buttons.findViewById(button).performClick();
    Device.idle();
  }

  @Test
  public void okAppliesTheChangedSettingsAndStoresThem() {
    open();
    // Each slider value is one below what the asserts expect: 9, 2 and 4 give 10, 3 and 5.
    slide("servicePeriod", 9);
    slide("serviceAttempts", 2);
    click("rehibernateAfterTimeout");
    slide("rehibernateAfterTimeoutMinutes", 4);
    click("showNotifications");
    press(R.id.okButton);

    assertEquals(10, state.servicePeriod);
    assertEquals(3, state.serviceAttempts);
    assertTrue(state.rehibernateForeground);
    assertEquals(5, state.foregroundTimeout);
    assertTrue(state.showNotifications);
    // runService was never clicked, so it stays off after OK.
    assertFalse(state.runService);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(state);
    assertEquals(10, prefs.getInt("servicePeriod", 0));
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void cancelRestoresWhatWasStored() {
    // commit writes synchronously, so the stored 7 is in place before the screen reads it.
    PreferenceManager.getDefaultSharedPreferences(state).edit().putInt("servicePeriod", 7).commit();
    open();
    slide("servicePeriod", 1);
    // Moving a slider writes to preferences at once, before any button is pressed; progress 1
    // stores 2.
    assertEquals(2, PreferenceManager.getDefaultSharedPreferences(state).getInt("servicePeriod", 0));
    press(R.id.cancelButton);

    // Cancel puts the stored 7 back, while the app keeps its default period of 5 because nothing
    // was applied.
    assertEquals(7, PreferenceManager.getDefaultSharedPreferences(state).getInt("servicePeriod", 0));
    assertEquals(5, state.servicePeriod);
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void switchingTheServiceOnAsksFirst() {
    open();
    // Checking runService and pressing OK brings up the warning instead of finishing.
    click("runService");
    press(R.id.okButton);
    AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(state.getString(R.string.warning), shadowOf(warning).getMessage());
    // Declining leaves the screen open and the service off; the second OK asks again, and only the
    // positive button applies the setting and finishes.
    warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    Device.idle();
    assertFalse(activity.isFinishing());
    assertFalse(state.runService);

    press(R.id.okButton);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Device.idle();
    assertTrue(activity.isFinishing());
    assertTrue(state.runService);
  }

  @Test
  public void forceStopIsDisabledWithoutItsHelper() {
    open();
    CheckBoxPreference forceStop = (CheckBoxPreference) activity.findPreference("forceStop");
    assertFalse(forceStop.isEnabled());
    assertEquals(state.getString(R.string.force_stop_unavailable), forceStop.getSummaryOff());
  }

  @Test
  public void nothingStoredMeansAFiveSecondPeriod() {
    // With nothing stored, the period starts at 5, and an OK with no changes keeps it at 5.
    assertEquals(5, state.servicePeriod);
    open();
    press(R.id.okButton);
    assertEquals(5, state.servicePeriod);
  }

  @Test
  public void aboutShowsTheAppAndCloses() {
    open();
    shadowOf(activity).clickMenuItem(R.id.options_about);
    android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

    ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class, intent).setup();
    android.widget.TextView version = about.get().findViewById(R.id.label_version);
    // The about screen shows the version as 1.0, and its close button finishes it.
    assertEquals("1.0", version.getText().toString());
    about.get().findViewById(R.id.button_close_about).performClick();
    assertTrue(about.get().isFinishing());
  }
}
