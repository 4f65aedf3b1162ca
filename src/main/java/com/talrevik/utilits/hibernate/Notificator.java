/*
 * Builds a notification that opens an activity when tapped, and returns it without posting it. The
 * intent carries the hibernate flag and a timestamp as extras. On Jelly Bean and later it uses
 * NotificationCompat with an expandable big-text style. On older versions it uses the legacy
 * Notification constructor.
 */
package com.talrevik.utilits.hibernate;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

// Class to send Android notifications
 public class Notificator {
  public static final String EXTRA = "hibernatedlist";
  public static final String SYSTIME = "systime";
  private Context self;
  public Notificator(Context context) {self = context;}

  // Possible notification types, usable external
  public Notification showNotification(String short_message, String long_message,boolean hibernate) {
    // Passes an empty summary, so the expanded view falls back to short_message as its summary
    // text.
    return showNotification(short_message,long_message,hibernate,"");
  }
  // General notification function
  // Launches the given intent
  public Notification showNotification(Intent i, String short_message, String long_message, boolean hibernate, String summary) {
    Notification note;
    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    i.putExtra(EXTRA, hibernate);
    // The int cast keeps only the low 32 bits of the millisecond clock, so the value wraps and can
    // be negative.
    i.putExtra(SYSTIME, (int)System.currentTimeMillis());
    // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching pending intent, so only
    // the newest extras reach the activity.
    PendingIntent pi = PendingIntent.getActivity(self, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
      NotificationCompat.Builder builder = new NotificationCompat.Builder(self);
      NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
      bigTextStyle.bigText(long_message);
      bigTextStyle.setBigContentTitle(self.getString(R.string.app_name));
      // An empty summary, such as "" from the three-argument overload, shows short_message
      // instead.
      bigTextStyle.setSummaryText((summary.length()==0?short_message:summary));
      builder.setContentTitle(self.getString(R.string.app_name))
              .setContentText(long_message)
              .setTicker(short_message)
              .setContentIntent(pi)
              .setStyle(bigTextStyle)
              .setSmallIcon(R.drawable.hi24)
              .setLargeIcon(BitmapFactory.decodeResource(self.getResources(), R.drawable.ic_action_robot));
      note = builder.build();
    } else  {
      //Code for old API
      note = new Notification(R.drawable.hi24, short_message, System.currentTimeMillis());
      // The legacy path has no expanded style, so only long_message is shown under the app name.
      note.setLatestEventInfo(self, self.getString(R.string.app_name), long_message, pi);
    }
    return note;

  }

  // Notification that launches PagerActivity
  public Notification showNotification(String short_message, String long_message,boolean hibernate, String summary) {
    Intent intent = new Intent(self, PagerActivity.class);
    return showNotification( intent,  short_message,  long_message,  hibernate,summary);
  }
}
