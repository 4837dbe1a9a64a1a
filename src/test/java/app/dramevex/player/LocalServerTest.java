/*
 * Tests LocalServer by handing Request objects straight to handle, with no socket, except for the
 * port test, which calls start. Each test gets a new store in a temporary folder and a server
 * whose change callback counts into changes. call splits a target into path and query and adds a
 * fixed host header, while signIn posts the store's PIN and returns the cookie to send back.
 */
package app.dramevex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The rules of the TV's server, as a phone on the network meets them.
public class LocalServerTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  LocalStore store;
  LocalServer server;
  /**
   * Counts calls of the server's change callback, so a test can show that a refused write changed
   * nothing.
   */
  int changes;

  @Before public void setUp() throws Exception {
    store = new LocalStore(tmp.newFolder("local"), "Europe/London");
    server = new LocalServer(store, path -> null, () -> changes++, true);
  }

  LocalServer.Response call(String method, String target, String body, String... headers) throws Exception {
    LocalServer.Request r = new LocalServer.Request();
    r.method = method;
    // Splits at the first question mark; a target without one has no query.
    int q = target.indexOf('?');
    r.path = q < 0 ? target : target.substring(0, q);
    if (q >= 0) r.query = target.substring(q + 1);
    r.headers.put("host", "192.168.1.5:8080");
    // Extra headers come in name and value pairs; an unpaired last one is dropped.
    for (int i = 0; i + 1 < headers.length; i += 2) r.headers.put(headers[i], headers[i + 1]);
    if (body != null) r.body = body.getBytes(LocalStore.UTF8);
    return server.handle(r);
  }

  static String text(LocalServer.Response r) { return new String(r.body, LocalStore.UTF8); }

  String signIn() throws Exception {
    LocalServer.Response r = call("POST", "/api/auth/pin", "{\"pin\":\"" + store.pin() + "\"}");
    assertEquals(200, r.status);
    // Keeps only name=value before the first semicolon, as a browser sends it back in the cookie
    // header.
    return r.headers.get("Set-Cookie").split(";")[0];
  }

  @Test public void pinSignsInAndTenWrongPinsLockForFifteenMinutes() throws Exception {
    assertEquals(401, call("GET", "/api/masjid", null).status);
    String cookie = signIn();
    assertEquals(200, call("GET", "/api/masjid", null, "cookie", cookie).status);
    // Nine wrong PINs stay under the lock.
    for (int i = 0; i < 9; i++) assertEquals(401, call("POST", "/api/auth/pin", "{\"pin\":\"x\"}").status);
    // The right PIN resets the count; ten wrong ones in a row lock even the right PIN out.
    signIn();
    // Text that is not JSON counts as a wrong attempt too, and the tenth in a row locks.
    for (int i = 0; i < 10; i++) assertEquals(401, call("POST", "/api/auth/pin", "not json").status);
    LocalServer.Response locked = call("POST", "/api/auth/pin", "{\"pin\":\"" + store.pin() + "\"}");
    assertEquals(429, locked.status);
    int retryAfter = Integer.parseInt(locked.headers.get("Retry-After"));
    // Fifteen minutes is 900 seconds, with 901 allowed for a partly elapsed second.
    assertTrue(retryAfter + " s", retryAfter >= 900 && retryAfter <= 901);

    assertEquals(200, call("POST", "/api/auth/logout", "", "cookie", cookie).status);
    // After logout the same cookie is refused.
    assertEquals(401, call("GET", "/api/masjid", null, "cookie", cookie).status);
  }

  @Test public void crossSiteWritesAreBlocked() throws Exception {
    String cookie = signIn();
    String body = "{\"settings\":{\"name\":\"Noor\"}}";
    // Either an origin other than the host or a cross-site fetch header alone is enough to refuse.
    assertEquals(403, call("PUT", "/api/masjid/settings", body, "cookie", cookie, "origin", "http://evil.example").status);
    assertEquals(403, call("PUT", "/api/masjid/settings", body, "cookie", cookie, "sec-fetch-site", "cross-site").status);
    assertEquals(0, changes);
    LocalServer.Response ok = call("PUT", "/api/masjid/settings", body, "cookie", cookie,
      "origin", "http://192.168.1.5:8080", "sec-fetch-site", "same-origin");
    assertEquals(200, ok.status);
    // The version is 1 after the first accepted write.
    assertEquals("{\"settings\":{\"name\":\"Noor\"},\"version\":1}", text(ok));
    assertEquals(1, changes);
    // A write with only the cookie and no origin headers is let through, and settings that are not
    // an object are refused with 400.
    assertEquals(400, call("PUT", "/api/masjid/settings", "{\"settings\":[1]}", "cookie", cookie).status);
  }

  @Test public void uploadsAreCheckedByKindBytesSizeAndQuota() throws Exception {
    String cookie = signIn();
    // A hundred bytes beginning with the bytes the server takes as PNG, the rest zero.
    byte[] png = new byte[100];
    png[0] = (byte) 0x89;
    png[1] = 'P'; png[2] = 'N'; png[3] = 'G';
    assertEquals(400, upload(cookie, "banner", png).status);
    assertEquals(400, upload(cookie, "logo", new byte[0]).status);
    assertEquals("{\"error\":\"Images must be PNG, JPEG, WebP or SVG\"}",
      text(upload(cookie, "logo", "just text".getBytes(LocalStore.UTF8))));
    // 1 MiB plus one byte, 1048577 bytes, is refused with 413 for a qr image.
    assertEquals(413, upload(cookie, "qr", Arrays.copyOf(png, 1024 * 1024 + 1)).status);

    LocalServer.Response logo = upload(cookie, "logo", png);
    assertEquals(200, logo.status);
    String id = (String) ((Map<?, ?>) Json.parseObject(text(logo)).get("file")).get("id");
    assertEquals("image/png", store.file(id).contentType);

    // Deleting a file clears the settings that used it.
    call("PUT", "/api/masjid/settings", "{\"settings\":{\"logo\":\"" + id + "\"}}", "cookie", cookie);
    assertEquals(200, call("DELETE", "/api/masjid/files/" + id, null, "cookie", cookie).status);
    assertEquals("{\"logo\":\"\"}", store.settingsJson());
    assertEquals(404, call("DELETE", "/api/masjid/files/" + id, null, "cookie", cookie).status);

    // Six MiB beginning with ID3: six uploads, 36 MiB in all, are accepted and the seventh meets
    // the quota.
    byte[] sound = new byte[6 * 1024 * 1024];
    sound[0] = 'I'; sound[1] = 'D'; sound[2] = '3';
    for (int i = 0; i < 6; i++) assertEquals(200, upload(cookie, "sound", sound).status);
    LocalServer.Response full = upload(cookie, "sound", sound);
    assertEquals(413, full.status);
    assertTrue(text(full).contains("Not enough room"));
  }

  @Test public void portsThatAreTakenLeaveNoSocketOpen() throws Exception {
    List<ServerSocket> taken = new ArrayList<>();
    // Looks for ten free ports in a row from 20000; a failed bind closes those already held and
    // starts again just past the failed port.
    int first = 20000;
    for (int p = first; taken.size() < 10; p++) {
      try { taken.add(new ServerSocket(p)); } catch (IOException e) {
        for (ServerSocket s : taken) s.close();
        taken.clear();
        first = p + 1;
      }
    }
    // The count of this process's open descriptors, as Linux lists them.
    int open = new File("/proc/self/fd").list().length;
    for (int i = 0; i < 3; i++) {
      try { server.start(first); fail("bound a taken port"); } catch (IOException expected) { }
    }
    // Each failed start tried ten ports.
    assertTrue(new File("/proc/self/fd").list().length < open + 10);
    for (ServerSocket s : taken) s.close();
  }

  /**
   * Unlike call, sends no host header, only the cookie, with the kind and a fixed file name in the
   * query.
   */
  LocalServer.Response upload(String cookie, String kind, byte[] data) throws Exception {
    LocalServer.Request r = new LocalServer.Request();
    r.method = "POST";
    r.path = "/api/masjid/files";
    r.query = "kind=" + kind + "&name=a.png";
    r.headers.put("cookie", cookie);
    r.body = data;
    return server.handle(r);
  }
}
