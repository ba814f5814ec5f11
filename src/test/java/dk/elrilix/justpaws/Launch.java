/*
 * Drives TrackActivity and TrackService under Robolectric from a script with one step a line: open
 * a link, answer a permission request, give a location fix, let time pass, or tap the foreground
 * notification. After every step, host plays the system's part, and the step returns the "asks:"
 * and "back:" lines the activity produced, followed by the service state. The activity, the
 * service and the pending request carry over between steps, so an answer step has to follow an
 * asks line.
 */
package dk.elrilix.justpaws;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays Android's and the user's part for the app, a step a line:
 * mvn -q test -Dtest=Launch -Dsteps=FILE [-Dserver=http://localhost:8080]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  public final Application app = RuntimeEnvironment.getApplication();
  public TrackActivity activity;
  public TrackService service;
  /**
   * The extras of the platform's permission request intent, read to learn the names asked for and
   * used to hand the results back.
   */
  private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
  private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
  private Intent asked; // the pending permission request

  @Test public void run() throws Exception {
    String server = System.getProperty("server");
    // commit writes synchronously, so the override is in place before the first step.
    if (server != null) app.getSharedPreferences("spor", 0).edit().putString("server", server).commit();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("steps"))))
      if (!line.isBlank()) System.out.print("> " + line + "\n" + step(line));
  }

  // Does one step and tells what came of it
  public String step(String line) throws Exception {
    String[] w = line.trim().split("\\s+");
    String out = "";
    switch (w[0]) {
      case "open": out = open(new Intent(Intent.ACTION_VIEW, Uri.parse(w[1]))); break;
      case "answer": { // as Android hands the user's answer back to the activity that asked
        String[] names = asked.getStringArrayExtra(NAMES);
        // Left at all zeros, this means every permission was granted, since PERMISSION_GRANTED is
        // 0.
        int[] results = new int[names.length];
        // The grant or denial is also set on the app, so later permission checks agree with the
        // result handed in.
        if (w[1].equals("allow")) shadowOf(app).grantPermissions(names);
        else { shadowOf(app).denyPermissions(names); Arrays.fill(results, PackageManager.PERMISSION_DENIED); }
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra(NAMES, names).putExtra(RESULTS, results));
        out = answer();
        break;
      }
      case "fix": // 10 s after the step before, the interval that the service asks for
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // The same fix goes to both the fused and the GPS provider, so it arrives whichever one
        // the service listens to.
        for (String provider : new String[] { LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER }) {
          Location fix = new Location(provider);
          fix.setLatitude(Double.parseDouble(w[1]));
          fix.setLongitude(Double.parseDouble(w[2]));
          if (w.length > 3) fix.setAccuracy(Float.parseFloat(w[3]));
          fix.setTime(System.currentTimeMillis());
          fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
          shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        }
        break;
      case "wait": ShadowLooper.idleMainLooper(Long.parseLong(w[1]), TimeUnit.SECONDS); break;
      case "tap": {
        Notification shown = shadowOf(service).getLastForegroundNotification();
        // getSavedIntent unwraps the PendingIntent; "tap open" uses the content intent, and any
        // other word uses the first action button.
        Intent tapped = shadowOf(w[1].equals("open") ? shown.contentIntent : shown.actions[0].actionIntent).getSavedIntent();
        if (w[1].equals("open")) out = open(tapped);
        else service.onStartCommand(tapped, 0, 1);
        break;
      }
      default: return "unknown step\n";
    }
    host();
    return out + status();
  }

  private String open(Intent intent) {
    activity = Robolectric.buildActivity(TrackActivity.class, intent).create().get();
    return answer();
  }

  // The permissions that the activity asks for, or the URL that it hands back to the web app
  private String answer() {
    String out = "";
    // Drains every started activity: one with data is the return to the web app, and any other is
    // taken as a permission request and kept in asked.
    for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
      if (next.getData() != null) out += "back: " + next.getDataString() + "\n";
      else out += "asks: " + String.join(" ", (asked = next).getStringArrayExtra(NAMES)) + "\n";
    }
    return out;
  }

  // Android's part: starts and stops the service as asked, and runs what the service hands back to the main thread
  private void host() throws InterruptedException {
    for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
      // Only the first start builds the service; later starts reach the same instance.
      if (service == null) service = Robolectric.buildService(TrackService.class, start).create().get();
      service.onStartCommand(start, 0, 1);
    }
    shadowOf(Looper.getMainLooper()).idle();
    // TrackTask keeps active set while its upload runs on the executor thread. Waiting here until
    // the handler post clears it makes the step's output show the finished upload.
    while (service != null && service.active) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
    // Either a stopService call or stopSelf counts as a stop. onDestroy is called here and the
    // reference is dropped, so status reports stopped and the next start builds a new service.
    if (service != null && (shadowOf(app).getNextStoppedService() != null || shadowOf(service).isStoppedBySelf())) {
      service.onDestroy();
      service = null;
    }
  }

  private String status() {
    if (service == null) return "service: stopped\n";
    Notification shown = shadowOf(service).getLastForegroundNotification();
    return "service: running, " + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + shown.extras.getCharSequence(Notification.EXTRA_TEXT) + "\n";
  }
}
