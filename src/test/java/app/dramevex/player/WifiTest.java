/*
 * Robolectric tests of the setup Wi-Fi on a landscape leanback device. Each test starts
 * MainActivity, picks this-TV-only mode and asks for the setup Wi-Fi from the menu, which requests
 * a permission. `answer` then plays the user's reply, and the tests check HotspotShadow's static
 * `on` flag, the loaded page, the local connect API and toasts. `HotspotShadow.failWith` is static
 * state shared by all tests, so it is cleared both before and after each one to keep a failure
 * code from leaking into the next test.
 */
package app.dramevex.player;

import static app.dramevex.player.MainActivityTest.click;
import static app.dramevex.player.MainActivityTest.get;
import static app.dramevex.player.MainActivityTest.key;
import static app.dramevex.player.MainActivityTest.loaded;
import static app.dramevex.player.MainActivityTest.tv;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

// The setup Wi-Fi, with HotspotShadow as the device's hotspot.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = HotspotShadow.class)
public class WifiTest {
  ActivityController<MainActivity> controller;
  MainActivity a;

  /**
   * The leanback feature is set before the activity is built, and `failWith` is cleared so that
   * the start driven by `answer` succeeds unless a test sets a code.
   */
  @Before public void askForTheWifi() {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
      .setSystemFeature("android.software.leanback", true);
    HotspotShadow.failWith = null;
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    a = controller.get();
    click(a, "Use this TV only");
    key(a, KeyEvent.KEYCODE_MENU);
    click(a, "Make a setup Wi-Fi (no router needed)");
  }

  @After public void stop() {
    controller.pause().stop().destroy();
    HotspotShadow.failWith = null;
  }

  /**
   * Checks that the first requested permission is NEARBY_WIFI_DEVICES. When `allow` is true, it
   * also grants that permission in the shadow application, so later permission checks agree with
   * the result array. It then delivers the result and idles, so queued work such as the hotspot
   * start and page load runs before the asserts.
   */
  void answer(boolean allow) {
    ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
    assertEquals("android.permission.NEARBY_WIFI_DEVICES", asked.requestedPermissions[0]);
    if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
    a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
      new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    MainActivityTest.idle();
  }

  @Test public void allowedStartsTheHotspotAndPublishesIt() throws Exception {
    answer(true);
    assertTrue(HotspotShadow.on);
    assertEquals(tv(a) + "/connect/", loaded(a));
    String reply = get(tv(a) + "/api/local/connect");
    // The reply starts with a status and a space, as in "200 {...}", so dropping four characters
    // leaves the JSON body.
    Map<String, Object> info = Json.parseObject(reply.substring(4));
    assertEquals(true, info.get("on"));
    assertTrue(info.toString(), ((String) info.get("ssid")).startsWith("AndroidShare_"));
    assertEquals(12, ((String) info.get("passphrase")).length());
    // The PIN is read from the private `store` field; turning the hotspot off must keep that same
    // PIN, as the last assert checks.
    assertEquals(((LocalStore) org.robolectric.util.ReflectionHelpers.getField(a, "store")).pin(), info.get("pin"));

    key(a, KeyEvent.KEYCODE_BACK);
    assertEquals(tv(a) + "/tv/local/", loaded(a));
    key(a, KeyEvent.KEYCODE_MENU);
    click(a, "Turn it off");
    assertFalse(HotspotShadow.on);
    reply = get(tv(a) + "/api/local/connect");
    assertTrue(reply, reply.startsWith("200 "));
    Map<String, Object> off = Json.parseObject(reply.substring(4));
    assertEquals(false, off.get("on"));
    assertEquals(info.get("pin"), off.get("pin"));
  }

  @Test public void aWebsiteScreenEndsTheHotspot() {
    answer(true);
    key(a, KeyEvent.KEYCODE_MENU);
    // Typing a screen name from the menu leaves local mode, and the hotspot must stop with it.
    MainActivityTest.type(a, "main-hall");
    assertFalse(HotspotShadow.on);
  }

  @Test public void deniedSaysSoAndStartsNothing() {
    answer(false);
    assertEquals("Masjid TV needs that permission to make its own Wi-Fi. You can use a phone hotspot instead.",
      ShadowToast.getTextOfLatestToast());
    assertFalse(HotspotShadow.on);
  }

  @Test public void eachFailureReasonHasItsToast() {
    // Each row pairs a hotspot error code, kept as text and parsed in the loop, with the phrase
    // expected inside the failure toast.
    String[][] cases = {
      {"" + WifiManager.LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE, "turn off any hotspot or tethering on this TV first"},
      {"" + WifiManager.LocalOnlyHotspotCallback.ERROR_TETHERING_DISALLOWED, "this TV does not allow apps to make a Wi-Fi network"},
      {"" + WifiManager.LocalOnlyHotspotCallback.ERROR_NO_CHANNEL, "no free Wi-Fi channel"},
      {"" + WifiManager.LocalOnlyHotspotCallback.ERROR_GENERIC, "this TV refused (code 2)"}};
    for (String[] c : cases) {
      HotspotShadow.failWith = Integer.valueOf(c[0]);
      // The first start follows the permission; the card stays, and its button starts the others.
      if (c == cases[0]) answer(true); else click(a, "Make a setup Wi-Fi (no router needed)");
      assertFalse(HotspotShadow.on);
      assertEquals("Could not start the setup Wi-Fi: " + c[1] + ". Use a phone hotspot instead.",
        ShadowToast.getTextOfLatestToast());
    }
  }
}
