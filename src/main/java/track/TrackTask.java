/*
 * A repeating job on TrackService's handler. Kind 0 runs once and stops the service. Kind 1
 * reschedules itself every 5 seconds and uploads the unsent points, plus any newer position, to
 * the family server. The upload runs on the service's single-thread executor, and its result is
 * applied back through the handler, so points, lastSeen and active change only on the main thread.
 * While active is set, ticks skip the upload, so at most one is in flight.
 */
package track;

import android.location.Location;

import dk.elrilix.justpaws.R;
import dk.elrilix.justpaws.TrackService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Executors;

// Kind 0: 12-timersgrænsen stopper servicen. Kind 1: familietrackeren sender nye punkter og seneste position.
public final class TrackTask implements Runnable {
  private final TrackService service;
  private final int kind;

  public TrackTask(TrackService service, int kind) {
    this.service = service;
    this.kind = kind;
  }

  @Override public void run() {
    if (kind == 0) { service.stopSelf(); return; }
    String token = TrackService.getFamilyToken(service);
    // Without a token this returns before postDelayed, so the loop ends.
    if (token == null) return;
    // A fix is sent only when it is newer than the last position the server accepted.
    Location position = service.lastLocation != null && service.lastLocation.getTime() > service.lastSeen ? service.lastLocation : null;
    if (!service.active && (!service.points.isEmpty() || position != null)) {
      service.active = true;
      // double[] compares by identity, so the later removeAll drops exactly these arrays and keeps
      // fixes added during the upload, even ones with equal values.
      ArrayList<double[]> sent = new ArrayList<>(service.points);
      // Én linje pr. punkt som i spor.csv, og positionen som "pos,"-linje
      StringBuilder body = new StringBuilder();
      if (position != null) body.append(line("pos,", position.getTime(), position.getLatitude(), position.getLongitude(), position.getAccuracy()));
      for (double[] p : sent) body.append(line("", (long) p[0], p[1], p[2], p[3]));
      String server = service.getSharedPreferences("spor", TrackService.MODE_PRIVATE).getString("server", "https://" + service.getString(R.string.hostName));
      if (service.executor == null) service.executor = Executors.newSingleThreadExecutor();
      service.executor.execute(() -> {
        boolean ok = false;
        try {
          HttpURLConnection http = (HttpURLConnection) new URL(server + "/spor?k=" + token).openConnection();
          http.setRequestMethod("POST");
          http.setDoOutput(true);
          try (OutputStream out = http.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
          // Any 2xx code counts as sent; any other code or an IOException keeps everything for the
          // next tick.
          ok = http.getResponseCode() / 100 == 2;
          http.disconnect();
        } catch (IOException failed) {}
        boolean done = ok;
        // Tilbage på hovedtråden: de sendte punkter ud ved succes, ellers prøves de igen næste gang
        service.handler.post(() -> {
          if (done) {
            service.points.removeAll(sent);
            if (position != null) service.lastSeen = position.getTime();
          }
          service.active = false;
        });
      });
    }
    service.handler.postDelayed(this, 5000);
  }

  private static String line(String prefix, long time, double latitude, double longitude, double accuracy) {
    // Locale.ROOT keeps the decimal point; 55.6761111 prints as 55.676111, and an accuracy of 4.6
    // prints as 5.
    return prefix + String.format(Locale.ROOT, "%d,%.6f,%.6f,%.0f\n", time, latitude, longitude, accuracy);
  }
}
