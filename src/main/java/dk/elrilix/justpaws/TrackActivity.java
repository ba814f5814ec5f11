/*
 * Handles deep links whose host is "spor" to start, stop or report location tracking, and always
 * ends by handing the recorded track back to the web app. onCreate picks the action from the
 * single path segment and settles the return address, using either a checked "u" parameter or the
 * cached "back" preference. It then stores or clears the family token and, for start, asks for
 * missing location and notification permissions before calling requestBackgroundPermission and
 * startTracking. Each path that finishes goes through ladSpoerHente, which encodes the stored
 * points into the URL fragment. State is shared with TrackService through the "spor" preferences.
 */
package dk.elrilix.justpaws;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import compat.ForegroundHelper;

import java.util.ArrayList;

import track.TrackPoints;

public class TrackActivity extends Activity {
  public String baseUrl;
  public String action = "hent"; // eneste stisegment når værten er "spor": start, stop eller hent
  @Override public final void onCreate(Bundle gemt) {
    super.onCreate(gemt);
    Uri uri = getIntent().getData();
    // A URI with host "spor" and the single segment "stop" yields "stop"; a second segment or any
    // other host keeps "hent", so the activity only reports.
    if (uri != null && "spor".equals(uri.getHost()) && uri.getPathSegments().size() == 1) action = uri.getPathSegments().get(0);

    // Web-adressen vi vender tilbage til
    String bas = uri == null ? null : uri.getQueryParameter("u");
    String host = getString(R.string.hostName);
    // Kun vores egen server over https uden port - og cache den til senere kald uden "u"
    if (bas == null || !"https".equals(Uri.parse(bas).getScheme()) || !host.equals(Uri.parse(bas).getHost()) || Uri.parse(bas).getPort() != -1)
      bas = getSharedPreferences("spor", MODE_PRIVATE).getString("back", "https://" + host + "/?verden");
    else {
      // The fragment is dropped so that the "#spor=" appended in ladSpoerHente is the only
      // fragment.
      bas = Uri.parse(bas).buildUpon().fragment(null).build().toString();
      getSharedPreferences("spor", MODE_PRIVATE).edit().putString("back", bas).apply();
    }
    baseUrl = bas;

    // Start med token: gem det til familietrackeren
    if ("start".equals(action) && uri != null) {
      String token = uri.getQueryParameter("k");
      // Only "jpd_" followed by 8 to 100 URL-safe characters is stored; anything else is ignored
      // and leaves any earlier token in place.
      if (token != null && token.matches("jpd_[A-Za-z0-9_-]{8,100}")) TrackService.setFamilyToken(this, token);
    }

    if ("stop".equals(action)) {
      // The token is cleared before the service stops, and the track is then reported with status
      // 0.
      TrackService.setFamilyToken(this, null);
      stopService(new Intent(this, TrackService.class));
      ladSpoerHente(false);
      return;
    }

    if ("start".equals(action)) {
      ArrayList<String> manglende = new ArrayList<>();
      // Both location permissions are requested only when neither is held, so coarse location
      // alone is enough to go on.
      if (!tilladt(Manifest.permission.ACCESS_FINE_LOCATION) && !tilladt(Manifest.permission.ACCESS_COARSE_LOCATION)) {
        manglende.add(Manifest.permission.ACCESS_FINE_LOCATION);
        manglende.add(Manifest.permission.ACCESS_COARSE_LOCATION);
      }
      if (Build.VERSION.SDK_INT >= 33 && !tilladt(Manifest.permission.POST_NOTIFICATIONS)) manglende.add(Manifest.permission.POST_NOTIFICATIONS);
      if (!manglende.isEmpty()) {
        requestPermissions(manglende.toArray(new String[0]), 1); // resultatet kommer i onRequestPermissionsResult
        return;
      }
      // When the background prompt is shown, tracking starts later from onRequestPermissionsResult
      // with code 2.
      if (!requestBackgroundPermission()) startTracking();
      return;
    }
    // A plain report shows the "on" flag that TrackService.setRunning keeps.
    ladSpoerHente(getSharedPreferences("spor", MODE_PRIVATE).getBoolean("on", false));
  }

  // Familietracker uden baggrundsplacering: bed om "altid" - men kun én gang per installation
  public final boolean requestBackgroundPermission() {
    // Returns false, meaning start now, below API 29, without a family token, or when background
    // location is already granted.
    if (Build.VERSION.SDK_INT < 29 || TrackService.getFamilyToken(this) == null
        || tilladt(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) return false;
    SharedPreferences prefs = getSharedPreferences("spor", MODE_PRIVATE);
    if (prefs.getBoolean("bgAsked", false)) return false;
    // The flag is written before the request, so a denied or dismissed prompt is not shown again.
    prefs.edit().putBoolean("bgAsked", true).apply();
    requestPermissions(new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION }, 2);
    return true;
  }

  public final boolean tilladt(String tilladelse) { return checkSelfPermission(tilladelse) == PackageManager.PERMISSION_GRANTED; }

  public final void startTracking() {
    Intent it = new Intent(this, TrackService.class);
    try {
      if (Build.VERSION.SDK_INT >= 26) ForegroundHelper.startForegroundService(this, it);
      else startService(it);
      // Status 1 is reported only if starting the service did not throw.
      ladSpoerHente(true);
    }
    catch (RuntimeException fejl) { ladSpoerHente(false); } // kunne ikke starte servicen
  }

  // Vender tilbage til web-appen med sporet i fragmentet: status.første.sidste.deltaer
  public final void ladSpoerHente(boolean on) {
    ArrayList<double[]> pts = TrackPoints.loadSince(this, System.currentTimeMillis());
    // Millisecond timestamps are truncated to whole seconds; an empty track gives 0 for both ends.
    long p0 = pts.isEmpty() ? 0 : (long) (pts.get(0)[0] / 1000.0);
    long p1 = pts.isEmpty() ? 0 : (long) (pts.get(pts.size() - 1)[0] / 1000.0);
    StringBuilder delta = new StringBuilder(); // bredde/længde i 1e-5 grader som forskel til forrige punkt
    long ola = 0, ole = 0;
    for (double[] ppt : pts) {
      // Coordinates become integers in 1e-5 degrees, and the first point is encoded against 0.
      // Example: 55.67610 becomes 5567610, and a next point at 55.67622 adds a delta of 12.
      long la = Math.round(ppt[1] * 1e5), lo = Math.round(ppt[2] * 1e5);
      TrackPoints.appendVarint(la - ola, delta); TrackPoints.appendVarint(lo - ole, delta);
      ola = la; ole = lo;
    }
    // Example: on, with points at 1000000 ms and 1060000 ms, gives "1.1000.1060." followed by the
    // varint deltas, and the whole string is then URI-encoded.
    String track = on ? "1" : "0";
    track += "." + p0 + "." + p1 + ".";
    track += delta.toString();
    String url = baseUrl + "#spor=" + Uri.encode(track);
    // Åbnes i app'ens egen TWA-launcher
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
        .setClassName(this, "com.google.androidbrowserhelper.trusted.LauncherActivity")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    // Finishing with no transition keeps this activity from showing between the link and the web
    // app.
    finish();
    overridePendingTransition(0, 0);
  }

  @Override public final void onRequestPermissionsResult(int kode, String[] rettigheder, int[] resultater) {
    // Code 1 answers the first batch and code 2 the background prompt. Once either location
    // permission is held, tracking starts whether or not background access was granted.
    if (!tilladt(Manifest.permission.ACCESS_FINE_LOCATION) && !tilladt(Manifest.permission.ACCESS_COARSE_LOCATION))
      ladSpoerHente(false); // ingen placeringstilladelse
    else if (kode == 1 && requestBackgroundPermission()) return; // venter på svaret om baggrundsplacering
    else startTracking();
  }
}
