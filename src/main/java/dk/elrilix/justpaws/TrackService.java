/*
 * Foreground service that records device positions for the tracking started by TrackActivity.
 * onStartCommand handles the notification's stop action and sets a 12-hour deadline on each
 * explicit start. It then enters the foreground with buildNotification, rewrites spor.csv from the
 * saved points once, and subscribes to location updates. onLocationChanged filters each fix and
 * appends accepted points to spor.csv. With a family token the deadline is ignored, lastLocation
 * and the bounded points list are kept, and periodicTask is posted; without one, timeoutTask is
 * posted for the time left. State shared with the activity lives in the "spor" preferences.
 */
package dk.elrilix.justpaws;

import foreground.ForegroundStarter;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import compat.ForegroundHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import track.LocationHelper;
import track.TrackPoints;
import track.TrackTask;

// Forgrundsservice der skriver positioner til spor.csv i intern lagring
public class TrackService extends Service implements LocationListener {
  public ExecutorService executor;
  public LocationManager locationManager;
  /**
   * Last accepted point as {time ms, latitude, longitude, accuracy m}; onLocationChanged compares
   * it by reference to detect a newly written point.
   */
  public double[] lastPoint;
  public Location lastLocation;
  public long lastSeen;
  /**
   * Keeps repeated onStartCommand calls from rewriting spor.csv or registering the listener twice.
   */
  public boolean updatesRequested;
  public boolean active;
  public final Handler handler = new Handler(Looper.getMainLooper());
  public final TrackTask timeoutTask = new TrackTask(this, 0);
  public final TrackTask periodicTask = new TrackTask(this, 1);
  /**
   * Filled only while a family token exists and capped at maxPointCount by dropping the oldest
   * point.
   */
  public final ArrayList<double[]> points = new ArrayList<>();

  private static final int maxPointCount = 500;

  // Familietrackerens token ("lag"); null når der ikke er nogen
  public static String getFamilyToken(Context context) {
    return context.getSharedPreferences("spor", MODE_PRIVATE).getString("lag", null);
  }
  /**
   * Removing the key instead of storing null makes getFamilyToken fall back to its null default.
   */
  public static void setFamilyToken(Context context, String token) {
    SharedPreferences.Editor editor = context.getSharedPreferences("spor", MODE_PRIVATE).edit();
    (token == null ? editor.remove("lag") : editor.putString("lag", token)).commit(); // synkront
  }

  public final void setRunning(boolean running) {
    // TrackActivity reads "on" to report whether tracking is running.
    getSharedPreferences("spor", MODE_PRIVATE).edit().putBoolean("on", running).apply();
  }

  // Notifikationen åbner appen og har en stop-knap
  public final Notification buildNotification() {
    boolean family = getFamilyToken(this) != null;
    // Request codes 0 and 1 keep the open and stop PendingIntents distinct.
    PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, TrackActivity.class).setAction("dk.elrilix.justpaws.SHOW").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, TrackService.class).setAction("dk.elrilix.justpaws.STOP"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // From API 26 a notification needs a channel; it is created on each build, which Android
    // allows for an existing channel.
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      ForegroundHelper.prepare();
      manager.createNotificationChannel(ForegroundHelper.createChannel(getString(R.string.trackChannel)));
      return ForegroundHelper.createBuilder(this)
          .setSmallIcon(R.drawable.ic_notification).setContentTitle(getString(family ? R.string.famTitle : R.string.trackTitle))
          .setContentText(getString(family ? R.string.famText : R.string.trackText)).setContentIntent(open).setOngoing(true)
          .addAction(new Notification.Action.Builder(null, getString(R.string.trackStop), stop).build())
          .build();
    }
    // Before API 26 the same content is built without a channel.
    return new Notification.Builder(this)
        .setSmallIcon(R.drawable.ic_notification).setContentTitle(getString(family ? R.string.famTitle : R.string.trackTitle))
        .setContentText(getString(family ? R.string.famText : R.string.trackText)).setContentIntent(open).setOngoing(true)
        .addAction(new Notification.Action.Builder(null, getString(R.string.trackStop), stop).build())
        .build();
  }

  @Override public final IBinder onBind(Intent intent) { return null; }

  /**
   * Clearing "on" here means any later report from the activity shows tracking as off.
   */
  @Override public final void onDestroy() {
    handler.removeCallbacks(timeoutTask);
    handler.removeCallbacks(periodicTask);
    if (executor != null) executor.shutdown();
    if (locationManager != null) locationManager.removeUpdates(this);
    setRunning(false);
    super.onDestroy();
  }

  @Override public final int onStartCommand(Intent intent, int flags, int startId) {
    // Stop-knappen i notifikationen
    if (intent != null && "dk.elrilix.justpaws.STOP".equals(intent.getAction())) {
      setFamilyToken(this, null);
      stopSelf();
      return START_NOT_STICKY;
    }
    SharedPreferences prefs = getSharedPreferences("spor", MODE_PRIVATE);
    long now = System.currentTimeMillis();
    boolean family = getFamilyToken(this) != null;
    // A null intent comes from a sticky restart, which keeps the old deadline. Example: after a
    // restart 3 hours into tracking, remaining is about 9 hours.
    if (intent != null) prefs.edit().putLong("until", now + 43200000L).apply(); // 12 timer fra nu
    long remaining = prefs.getLong("until", 0) - now;
    // "until" defaults to 0, so without a token and without an earlier start the service stops at
    // once.
    if (!family && remaining <= 0) { stopSelf(); return START_NOT_STICKY; }
    try {
      if (Build.VERSION.SDK_INT >= 29) ForegroundStarter.start(this, buildNotification());
      else startForeground(7, buildNotification());
    } catch (RuntimeException e) { setRunning(false); stopSelf(); return START_NOT_STICKY; } // kunne ikke komme i forgrunden
    setRunning(true);
    // Runs on the first start only; later starts reuse the existing registration.
    if (!updatesRequested) {
      // Skriv de gemte punkter til spor.csv og fortsæt fra det sidste
      List<double[]> saved = TrackPoints.loadSince(this, now);
      // Overwrites spor.csv once all of it is written, so a failed write keeps the old file. Each
      // line holds time in ms, latitude and longitude with 6 decimals, and accuracy in whole metres.
      File written = new File(getFilesDir(), "spor.csv.tmp");
      try (FileWriter fw = new FileWriter(written, false)) {
        for (double[] p : saved) fw.write(String.format(Locale.ROOT, "%d,%.6f,%.6f,%.0f\n", (long) p[0], p[1], p[2], p[3]));
      } catch (IOException e) { written.delete(); }
      written.renameTo(new File(getFilesDir(), "spor.csv"));
      List<double[]> resume = TrackPoints.loadSince(this, now);
      // Resuming from the last stored point keeps the distance filter from writing a duplicate
      // right after a restart.
      lastPoint = resume.isEmpty() ? null : resume.get(resume.size() - 1);
      locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
      try {
        // Updates arrive at least 10 s and 10 m apart on the main looper, the same thread as the
        // handler tasks, so they never run concurrently.
        if (Build.VERSION.SDK_INT >= 31 && LocationHelper.isFusedAvailable(locationManager))
          locationManager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, 10000, 10, this, Looper.getMainLooper());
        else // ellers GPS og netværk, hvis de findes
        for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
          if (locationManager.getAllProviders().contains(p)) locationManager.requestLocationUpdates(p, 10000, 10, this, Looper.getMainLooper());
        // Set only after registration succeeds; on SecurityException the service stops instead.
        updatesRequested = true;
      } catch (SecurityException e) { stopSelf(); }
    }
    handler.removeCallbacks(timeoutTask);
    // remaining was checked to be positive above, so the timeout is always in the future.
    if (!family) handler.postDelayed(timeoutTask, remaining);
    handler.removeCallbacks(periodicTask);
    if (family) handler.postDelayed(periodicTask, 5000);
    // Genstartes kun for familietrackeren, og kun når den må spore i baggrunden
    return family && (Build.VERSION.SDK_INT < 29 || checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) ? START_STICKY : START_NOT_STICKY;
  }

  @Override public final void onLocationChanged(Location location) {
    // Nyt punkt kun ved nøjagtighed <= 75 m og bevægelse mindst max(10 m, halv nøjagtighed) fra sidste punkt
    double[] previous = lastPoint;
    double[] p = previous;
    // Fixes that report accuracy above 75 m are dropped; fixes without accuracy pass.
    if (!(location.hasAccuracy() && location.getAccuracy() > 75.0F)) {
      float[] distance = new float[1];
      if (previous != null) Location.distanceBetween(previous[1], previous[2], location.getLatitude(), location.getLongitude(), distance);
      // Example: accuracy 40 m gives a threshold of max(10, 20) = 20 m, so a fix 15 m away is
      // skipped and one 25 m away is written. Without accuracy, getAccuracy is 0 and the threshold
      // is 10 m.
      if (previous == null || !(distance[0] < Math.max(10.0F, location.getAccuracy() / 2.0F))) {
        p = new double[] { location.getTime(), location.getLatitude(), location.getLongitude(), location.hasAccuracy() ? location.getAccuracy() : 0 };
        // If the append fails, p goes back to previous, so neither lastPoint nor points change.
        try (FileWriter fw = new FileWriter(new File(getFilesDir(), "spor.csv"), true)) {
          fw.write(String.format(Locale.ROOT, "%d,%.6f,%.6f,%.0f\n", (long) p[0], p[1], p[2], p[3]));
        } catch (IOException e) { p = previous; }
      }
    }
    lastPoint = p;
    // Familietrackeren husker også seneste position og de nye punkter
    if (getFamilyToken(this) != null) {
      // lastLocation takes any fix within the accuracy limit, even one too close to be recorded.
      if (!location.hasAccuracy() || location.getAccuracy() <= 75.0F) lastLocation = location;
      // A new reference means a point was actually written.
      if (lastPoint != previous) {
        points.add(lastPoint);
        // remove(0) keeps the newest 500 points.
        if (points.size() > maxPointCount) points.remove(0);
      }
    }
  }

  @Override public final void onProviderDisabled(String provider) {}

  @Override public final void onProviderEnabled(String provider) {}

  @Override public final void onStatusChanged(String provider, int status, Bundle extras) {}
}
