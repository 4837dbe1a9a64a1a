/*
 * Serves a website from a JDK HttpServer on the port in the screens.root property. It serves bytes
 * from files and records each POST, then starts MainActivity and moves the looper clock so the
 * app's update check, check-in and analytics run against it. That work runs on real threads, so
 * await polls a condition while idling the main looper. publish writes version.json naming a pages
 * zip and an APK with their SHA-256 and sizes. The tests vary the checksum, the install permission
 * and the collector status to reach each path. InstallerShadow keeps committed installer sessions
 * so a test can send back the installer's answer.
 */
package app.dramevex.player;

import static app.dramevex.player.MainActivityTest.click;
import static app.dramevex.player.MainActivityTest.get;
import static app.dramevex.player.MainActivityTest.key;
import static app.dramevex.player.MainActivityTest.texts;
import static app.dramevex.player.MainActivityTest.tv;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

// Updates, check-in and analytics against a website this test serves at the address the build sets.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = InstallerShadow.class)
public class SiteTest {
  HttpServer site;
  /**
   * Response bodies by request path; a GET of any other path gets 404.
   */
  final Map<String, byte[]> files = new ConcurrentHashMap<>();
  /**
   * Each POST as path, space, body, in arrival order; copy-on-write because server threads add
   * while the test reads.
   */
  final List<String> posts = new CopyOnWriteArrayList<>();
  /**
   * Status /collect returns; volatile because the server thread reads what the test sets.
   */
  volatile int collectStatus = 200;
  ActivityController<MainActivity> controller;

  @Before public void serve() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
      .setSystemFeature("android.software.leanback", true);
    // Binds to loopback on the port taken from screens.root.
    site = HttpServer.create(new InetSocketAddress("127.0.0.1",
      URI.create(System.getProperty("screens.root")).getPort()), 0);
    // The body is read before answering; POSTs get an empty body and GETs the stored file, but
    // /collect always gets collectStatus.
    site.createContext("/", x -> {
      byte[] body = x.getRequestBody().readAllBytes();
      String path = x.getRequestURI().getPath();
      boolean post = x.getRequestMethod().equals("POST");
      if (post) posts.add(path + " " + new String(body, LocalStore.UTF8));
      byte[] out = post ? new byte[0] : files.get(path);
      int status = path.equals("/collect") ? collectStatus : out != null ? 200 : 404;
      // A length of -1 tells the server no body follows, used when the path has no file.
      x.sendResponseHeaders(status, out == null ? -1 : out.length);
      try (OutputStream o = x.getResponseBody()) { if (out != null) o.write(out); }
    });
    site.start();
  }

  @After public void stop() {
    // Destroys the activity before stopping the server, which closes at once with no wait for open
    // exchanges.
    if (controller != null) controller.pause().stop().destroy();
    site.stop(0);
  }

  /**
   * Keeps only the latest controller; the analytics test destroys the first one itself before
   * starting again.
   */
  MainActivity start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    return controller.get();
  }

  /**
   * Polls every 20 ms, idling the main looper each time so results posted back from worker threads
   * are delivered; fails after 10 s of real time.
   */
  static void await(BooleanSupplier done) throws InterruptedException {
    for (long end = System.nanoTime() + 10_000_000_000L; !done.getAsBoolean(); Thread.sleep(20)) {
      if (System.nanoTime() > end) throw new AssertionError("timed out");
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /**
   * Moves the looper clock forward, running each delayed task due within that span.
   */
  static void after(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

  /**
   * Offers web build 2 and app versionCode 12, name 1.11; the APK's checksum is always its real
   * digest, the zip's is whatever the caller passes.
   */
  void publish(byte[] zip, String zipSha, byte[] apk) throws Exception {
    files.put("/w.zip", zip);
    files.put("/a.apk", apk);
    files.put("/app/version.json", ("{\"web\":{\"build\":\"2\",\"url\":\"/w.zip\",\"sha256\":\"" + zipSha
      + "\",\"size\":" + zip.length + "},\"apk\":{\"versionCode\":12,\"versionName\":\"1.11\",\"url\":\"/a.apk\","
      + "\"sha256\":\"" + UpdatesTest.sha(apk) + "\",\"size\":" + apk.length + "}}").getBytes(LocalStore.UTF8));
  }

  /**
   * A pages release with the tv and admin index pages and a build.json naming build 2.
   */
  static byte[] pages() throws Exception {
    return UpdatesTest.zip("tv/index.html", "<!doctype html>new", "admin/index.html", "admin",
      "build.json", "{\"build\": \"2\"}");
  }

  @Test public void newerPagesAreInstalledAndServedInTvOnlyMode() throws Exception {
    byte[] zip = pages();
    publish(zip, UpdatesTest.sha(zip), new byte[] {1});
    MainActivity a = start();
    click(a, "Use this TV only");
    // After 20 s of looper time the check runs; the await then waits for the real download and the
    // reload that follows the install.
    after(20);
    await(() -> shadowOf(MainActivityTest.web(a)).getReloadInvocations() > 0);
    assertEquals("200 {\"build\": \"2\"}", get(tv(a) + "/build.json"));
    assertEquals("200 <!doctype html>new", get(tv(a) + "/tv/local/"));
    key(a, KeyEvent.KEYCODE_MENU);
    assertTrue(texts(a.getWindow().getDecorView()).contains("App 1.10  ·  pages 2 (updated over the air)"));
  }

  @Test public void pagesThatFailTheirChecksumAreNotInstalled() throws Exception {
    byte[] zip = pages();
    // The digest of an empty array can't match the zip's, so the install fails, is logged as
    // error_install, build 1 stays served and no folder for build 2 is left.
    publish(zip, UpdatesTest.sha(new byte[0]), new byte[] {1});
    MainActivity a = start();
    click(a, "Use this TV only");
    after(20);
    File queue = new File(a.getFilesDir(), "analytics.queue");
    await(() -> new String(read(queue), LocalStore.UTF8).contains("\"error_install\""));
    assertEquals("200 {\"build\": \"1\"}\n", get(tv(a) + "/build.json"));
    assertFalse(new File(a.getFilesDir(), "web-updates/2").exists());
  }

  @Test public void aNewerAppIsOfferedDownloadedCheckedAndHandedToTheInstaller() throws Exception {
    byte[] apk = new byte[5000];
    // "00" cannot equal any SHA-256 digest, so the zip never passes its check.
    publish(pages(), "00", apk);
    MainActivity a = start();
    MainActivityTest.type(a, "masjid-an-noor");
    after(20);
    await(() -> texts(a.getWindow().getDecorView()).contains("Update available: Masjid TV 1.11  ·  press Menu"));
    key(a, KeyEvent.KEYCODE_MENU);

    // Installing apps is not allowed yet: the system's screen for it opens, and nothing downloads.
    click(a, "Update the app to 1.11");
    // Without permission to install apps the settings screen for unknown sources opens and no
    // installer session is created.
    Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().getAllSessions().isEmpty());

    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    click(a, "Update the app to 1.11");
    await(() -> !InstallerShadow.committed().isEmpty());
    // The installer's answer reaches InstallReceiver.
    InstallerShadow.committed().values().iterator().next().sendIntent(a, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(new String(read(new File(a.getFilesDir(), "analytics.queue")), LocalStore.UTF8)
      .contains("{\"event\":\"app.update\",\"result\":\"ok\",\"props\":{\"what\":\"app\"}"));
    // After the installer reports success, the downloaded update.apk in the cache is gone.
    assertFalse(new File(a.getCacheDir(), "update.apk").exists());
  }

  @Test public void checkInAndQueuedAnalyticsReachTheSite() throws Exception {
    // The collector refuses with 503 until later in the test.
    collectStatus = 503;
    MainActivity a = start();
    click(a, "Use this TV only");
    after(60);
    await(() -> posts.size() >= 2);
    String ping = posts.stream().filter(p -> p.startsWith("/api/stats/ping ")).findFirst().orElse(null);
    assertNotNull(posts.toString(), ping);
    Map<String, Object> body = Json.parseObject(ping.substring(ping.indexOf(' ') + 1));
    assertEquals(Prefs.deviceId(a), body.get("id"));
    assertEquals("local", body.get("mode"));
    assertEquals("", body.get("name"));
    assertEquals(java.util.TimeZone.getDefault().getID(), body.get("tz"));
    assertEquals("1.10", body.get("version"));
    assertTrue(body.get("model") instanceof String);
    // Uptime equals the 60 s of looper time, in milliseconds.
    assertEquals(60_000L, body.get("uptime"));

    // Refused: the events stay queued, through a restart, until the collector accepts them.
    File queue = new File(a.getFilesDir(), "analytics.queue");
    await(() -> posts.stream().anyMatch(p -> p.startsWith("/collect ")));
    // Real-time pause so the app finishes handling the refusal before the queue file is read.
    Thread.sleep(200);
    assertTrue(new String(read(queue), LocalStore.UTF8).contains("\"setup.choose\""));
    controller.pause().stop().destroy();
    collectStatus = 200;
    posts.clear();
    start();
    after(60);
    await(() -> read(queue).length == 0);
    String sent = posts.stream().filter(p -> p.startsWith("/collect ")).findFirst().get();
    // Splitting on the event name and subtracting one counts it: two app.open events, one per
    // start, go out with the queued setup.choose.
    assertEquals(2, sent.split("\"app.open\"").length - 1);
    assertTrue(sent, sent.contains("\"setup.choose\""));
  }

  /**
   * A missing file reads as empty, so await can poll before the queue exists.
   */
  static byte[] read(File f) {
    try { return f.isFile() ? LocalStore.read(f) : new byte[0]; } catch (java.io.IOException e) { throw new AssertionError(e); }
  }
}
