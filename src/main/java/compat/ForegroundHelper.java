/*
 * Gathers the Android 8 calls needed for foreground work: starting a foreground service, and
 * building a low-importance notification channel and a notification builder. Both take the id that
 * prepare puts in channelId, so prepare has to run before either.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

// API 26-kald i en klasse for sig, så ældre Android aldrig indlæser dem
public final class ForegroundHelper {
  public static String channelId;

  public static void startForegroundService(Context context, Intent intent) { context.startForegroundService(intent); }

  // Kanalens id, som createChannel og createBuilder deler
  public static void prepare() { channelId = "spor"; }

  public static NotificationChannel createChannel(String name) {
    return new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
  }

  public static Notification.Builder createBuilder(Context context) { return new Notification.Builder(context, channelId); }
}
