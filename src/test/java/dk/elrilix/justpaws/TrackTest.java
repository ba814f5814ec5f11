/*
 * Runs the app's user journeys as Launch steps and checks the text each step returns. The journeys
 * cover starting with and without a family token, refusing permissions, stopping, fetching the
 * track, filtering fixes, the 12-hour limit, the notification buttons, and uploads to a family
 * server started during the test.
 */
package dk.elrilix.justpaws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import track.TrackPoints;

// The jobs as a user runs them, through Launch, which plays Android's part
@RunWith(RobolectricTestRunner.class)
public class TrackTest {
  /**
   * TOKEN is jpd_ followed by eleven characters, a shape that FamilyServer accepts.
   */
  static final String LINK = "open dk.elrilix.justpaws://spor/", TOKEN = "jpd_family12345";
  static final String ASKS = "asks: android.permission.ACCESS_FINE_LOCATION android.permission.ACCESS_COARSE_LOCATION android.permission.POST_NOTIFICATIONS\n";
  final Launch run = new Launch();

  void assertStep(String step, String expected) throws Exception {
    String out = run.step(step);
    // expected is a regex that only has to match the start of the output; DOTALL lets the trailing
    // .* span lines, and the output serves as the failure message.
    assertTrue(out, out.matches("(?s)" + expected + ".*"));
  }

  // Plain tracking, or the family tracker with background location allowed
  void start(boolean family) throws Exception {
    assertStep(LINK + "start?u=https://spor.example/kort" + (family ? "&k=" + TOKEN : ""), ASKS + "service: stopped");
    // The activity asks a second time, for background location, only when a token is given.
    if (family) assertStep("answer allow", "asks: android.permission.ACCESS_BACKGROUND_LOCATION\n");
    assertStep("answer allow", "back: https://spor.example/kort#spor=1\\..*\nservice: running, ");
  }

  String csv() throws Exception { return Files.readString(new File(run.app.getFilesDir(), "spor.csv").toPath()); }

  @Test public void startDeniedReportsNotRunning() throws Exception {
    assertStep(LINK + "start", ASKS);
    // Without u= the default page comes back, and the fragment starts with 0 because no service
    // runs.
    assertStep("answer deny", "back: https://spor.example/\\?verden#spor=0\\.0\\.0\\.\nservice: stopped");
  }

  @Test public void familyStartAsksForBackgroundOnceAndKeepsAGoodToken() throws Exception {
    assertStep(LINK + "start?k=" + TOKEN, ASKS);
    assertStep("answer allow", "asks: android.permission.ACCESS_BACKGROUND_LOCATION\n");
    // With background location refused, the family tracker still starts.
    assertStep("answer deny", "back: .*#spor=1\\.0\\.0\\.\nservice: running, Familiesporing er slået til");
    assertEquals(Service.START_NOT_STICKY, run.service.onStartCommand(null, 0, 2)); // no background location
    assertStep(LINK + "start?k=jpd_bad", "back: .*#spor=1");
    assertEquals(TOKEN, TrackService.getFamilyToken(run.app));
  }

  @Test public void stopForgetsTokenAndHandsBackTheTrack() throws Exception {
    start(true);
    run.step("fix 55.676111 12.568333 5");
    run.step("fix 55.676611 12.568333 5");
    // With coordinates in units of 1e-5 degrees, the 0.0005-degree step is 50, which appendVarint
    // writes as cB, and the zero longitude step is ?, escaped as %3F.
    assertStep(LINK + "stop", "back: https://spor.example/kort#spor=0\\.\\d+\\.\\d+\\.ufyrIawukAcB%3F\nservice: stopped");
    assertNull(TrackService.getFamilyToken(run.app));
  }

  @Test public void fetchReturnsToOwnHttpsHostOrTheRememberedOne() throws Exception {
    assertStep(LINK + "hent", "back: https://spor.example/\\?verden#spor=0\\.0\\.0\\.\n");
    assertStep(LINK + "hent?u=https%3A%2F%2Fspor.example%2Fa%23b", "back: https://spor.example/a#spor=0");
    assertStep(LINK + "hent?u=https://spor.example:8443/c", "back: https://spor.example/a#spor=0");
    assertStep("open dk.elrilix.justpaws://other/hent?u=https://evil.example/", "back: https://spor.example/a#spor=0");
  }

  @Test public void recordingFiltersFixesAndResumesFromTheLastRecentPoint() throws Exception {
    long now = System.currentTimeMillis();
    // Seeds one point 43300 s old, which is past the 12-hour limit, then an unreadable line, then
    // a current point.
    Files.writeString(new File(run.app.getFilesDir(), "spor.csv").toPath(),
        (now - 43300000L) + ",55.0,12.0,5\nnot a point\n" + now + ",55.676111,12.568333,5\n");
    start(false);
    assertEquals(now + ",55.676111,12.568333,5\n", csv()); // rewritten with the last 12 hours
    run.step("fix 55.676151 12.568333 5"); // 4 m from the last point: too near
    run.step("fix 55.690000 12.600000 80"); // accuracy over 75 m
    run.step("fix 55.676246 12.568333 40"); // 15 m, under half the accuracy
    run.step("fix 55.676336 12.568333 40"); // 25 m
    assertTrue(csv().endsWith(",55.676336,12.568333,40\n"));
    assertEquals(2, csv().split("\n").length);
    // From 55.676111 to 55.676336 the rounded step is 23, written as m@ (with @ escaped as %40),
    // after the same first point.
    assertStep(LINK + "hent", "back: https://spor.example/kort#spor=1\\.\\d+\\.\\d+\\.ufyrIawukAm%40%3F\nservice: running");
  }

  @Test public void plainTrackingEndsAfterTwelveHoursTheFamilyTrackerGoesOn() throws Exception {
    start(false);
    assertEquals(Service.START_NOT_STICKY, run.service.onStartCommand(null, 0, 2));
    // 43199 s is one second short of 12 hours; the next second lets the kind-0 TrackTask stop the
    // service.
    assertStep("wait 43199", "service: running");
    assertStep("wait 1", "service: stopped");
    assertStep(LINK + "start?k=" + TOKEN, "asks: android.permission.ACCESS_BACKGROUND_LOCATION\n");
    assertStep("answer allow", "back: .*#spor=1");
    assertStep("wait 43200", "service: running");
  }

  @Test public void notificationStopButtonForgetsTokenAndStops() throws Exception {
    start(true);
    assertStep("tap open", "back: https://spor.example/kort#spor=1\\.0\\.0\\.\nservice: running");
    assertStep("tap stop", "service: stopped");
    assertNull(TrackService.getFamilyToken(run.app));
    assertStep(LINK + "hent", "back: .*#spor=0");
  }

  @Test public void familyTrackerSendsPointsAndKeepsThemWhileTheServerIsDown() throws Exception {
    int port;
    // Binding port 0 and closing the socket again gives a port where nothing listens yet, so the
    // first uploads fail.
    try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
    run.app.getSharedPreferences("spor", 0).edit().putString("server", "http://localhost:" + port).commit();
    start(true);
    assertEquals(Service.START_STICKY, run.service.onStartCommand(null, 0, 2));
    run.step("fix 55.676111 12.568333 5");
    run.step("fix 55.676611 12.568333 5");
    // One 5-second wait lets a TrackTask tick try the upload; the refused connection keeps both
    // points.
    run.step("wait 5");
    assertEquals(2, run.service.points.size());
    Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/FamilyServer.java", "" + port).start();
    try {
      // FamilyServer prints a line once it listens, and reading that line waits for it.
      new BufferedReader(new InputStreamReader(server.getInputStream())).readLine(); // listening
      run.step("wait 5");
      assertEquals(0, run.service.points.size());
      String held = new String(new URL("http://localhost:" + port + "/spor?k=" + TOKEN).openStream().readAllBytes());
      // The pos line comes first and holds the latest fix; the points follow in the order they
      // were recorded.
      assertTrue(held, held.matches("(?s)pos,\\d+,55.676611,12.568333,5\n\\d+,55.676111,12.568333,5\n\\d+,55.676611,12.568333,5\n"));
    } finally { server.destroy(); }
  }

  @Test public void varintsAreEncodedPolylineNumbers() {
    StringBuilder out = new StringBuilder();
    // Traced: -17998321 shifts and inverts to 35996641. Its 5-bit groups from the low end are 1,
    // 31, 16, 10, 2 and 1, which give `~oia with the continuation bit and @ for the last group.
    TrackPoints.appendVarint(-17998321, out);
    assertEquals("`~oia@", out.toString());
  }
}
