/*
 * Tests Updates in a temporary folder: whether a release is wanted by a given app version,
 * installing a pages zip after its checks, and which folder is active. zip builds an archive in
 * memory and info wraps it in parsed release metadata that needs app 11.
 */
package app.dramevex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdatesTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Takes name and text pairs; an odd count throws when the missing text is read.
   */
  static byte[] zip(String... namesAndTexts) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(bytes)) {
      for (int i = 0; i < namesAndTexts.length; i += 2) {
        z.putNextEntry(new ZipEntry(namesAndTexts[i]));
        z.write(namesAndTexts[i + 1].getBytes(LocalStore.UTF8));
      }
    }
    return bytes.toByteArray();
  }

  static String sha(byte[] b) throws Exception {
    return LocalStore.hex(MessageDigest.getInstance("SHA-256").digest(b));
  }

  /**
   * The zip part needs app 11 and carries the zip's real digest and size; the APK part offers
   * versionCode 12.
   */
  static Updates.Info info(String build, byte[] zip) throws Exception {
    return Updates.parse("{\"web\":{\"build\":\"" + build + "\",\"url\":\"/w.zip\",\"sha256\":\"" + sha(zip)
      + "\",\"size\":" + zip.length + ",\"minApp\":11},\"apk\":{\"versionCode\":12,\"versionName\":\"1.11\","
      + "\"url\":\"/a.apk\",\"sha256\":\"00\",\"size\":5}}");
  }

  /**
   * Expects installWeb to throw IOException and leave no active folder behind.
   */
  void fails(Updates u, byte[] sent, Updates.Info info) {
    try {
      u.installWeb(new ByteArrayInputStream(sent), info);
      fail("installed");
    } catch (IOException expected) {
      assertNull(u.activeDir());
    }
  }

  @Test public void aCheckedReleaseIsServedUntilTheAppChanges() throws Exception {
    File dir = tmp.newFolder("web-updates");
    Updates u = new Updates(dir, 11);
    byte[] z = zip("tv/index.html", "tv", "admin/index.html", "admin", "build.json", "{\"build\":\"2\"}");
    Updates.Info info = info("2", z);
    // App 11 wants versionCode 12, and wants web build 2 over build 1.
    assertTrue(u.wantsApk(info));
    assertTrue(u.wantsWeb(info, "1"));
    // App 10 is below minApp 11, so it doesn't want these pages.
    assertFalse(new Updates(dir, 10).wantsWeb(info, "1"));
    u.installWeb(new ByteArrayInputStream(z), info);
    assertEquals(new File(dir, "2"), u.activeDir());
    assertEquals("2", u.activeBuild("1"));
    assertFalse(u.wantsWeb(info, "1"));
    // Under app 12 there is no active folder, so an installed release only serves the app version
    // it was installed under.
    assertNull(new Updates(dir, 12).activeDir());
  }

  @Test public void sizeChecksumAndContentsAreChecked() throws Exception {
    File dir = tmp.newFolder("web-updates");
    Updates u = new Updates(dir, 11);
    byte[] z = zip("tv/index.html", "tv", "admin/index.html", "admin", "build.json", "{}");
    Updates.Info info = info("2", z);
    byte[] tampered = z.clone();
    // Flipping the lowest bit of the last byte breaks the checksum; one byte more or fewer breaks
    // the size.
    tampered[tampered.length - 1] ^= 1;
    fails(u, tampered, info);
    fails(u, java.util.Arrays.copyOf(z, z.length + 1), info);
    fails(u, java.util.Arrays.copyOf(z, z.length - 1), info);
    byte[] missing = zip("tv/index.html", "tv", "build.json", "{}");
    // Without the admin page the zip is refused even though its checksum matches.
    fails(u, missing, info("2", missing));
    byte[] escaping = zip("../evil.html", "x", "tv/index.html", "tv", "admin/index.html", "a", "build.json", "{}");
    // An entry climbing out with ../ is refused and nothing is written beside the folder.
    fails(u, escaping, info("2", escaping));
    assertFalse(new File(dir, "evil.html").exists());
  }
}
