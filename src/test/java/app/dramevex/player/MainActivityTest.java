/*
 * Drives MainActivity under Robolectric and checks what each setup choice shows and loads. It
 * finds texts, buttons, the edit field and the WebView by walking the window's view tree. Every
 * click, key or typed entry idles the main looper, so posted work runs before the asserts. The
 * TV's own HTTP server is reached on the port read from the activity, and each answer is returned
 * as a "status body" string. WebView client callbacks are called directly to act out page
 * finishes, load errors and a dead renderer.
 */
package app.dramevex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// MainActivity as the app starts it, on a TV box: landscape, with leanback.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MainActivityTest {
  /**
   * Controllers of the activities start() built, which stop() destroys after each test; a test
   * that ends one early removes it here first so it isn't destroyed twice.
   */
  private final List<ActivityController<MainActivity>> started = new ArrayList<>();

  /**
   * Gives the package manager the leanback feature before each test so the activity behaves as on
   * a TV; the tablet test switches it off again.
   */
  @Before public void tv() {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
      .setSystemFeature("android.software.leanback", true);
  }

  /**
   * Pauses, stops and destroys each activity still listed, so servers and WebViews from one test
   * don't carry into the next.
   */
  @After public void stop() {
    for (ActivityController<MainActivity> c : started) c.pause().stop().destroy();
  }

  /**
   * setup() runs create, start, resume and visible, so the returned activity already shows its
   * first screen.
   */
  MainActivity start() {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    started.add(c);
    return c.get();
  }

  /**
   * Collects the text of every visible TextView under v, depth first; a hidden view hides its
   * whole subtree because it returns before its children are visited. Buttons and EditTexts are
   * TextViews, so their labels are included.
   */
  static List<String> texts(View v) {
    List<String> out = new ArrayList<>();
    if (v.getVisibility() != View.VISIBLE) return out;
    if (v instanceof TextView) out.add(((TextView) v).getText().toString());
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
    }
    return out;
  }

  /**
   * Returns the first view, depth first, that is an instance of type and, when text is non-null,
   * shows exactly that text; unlike texts() it also finds hidden views. With a non-null text, type
   * must be a TextView kind or the cast fails.
   */
  static <T extends View> T find(View v, Class<T> type, String text) {
    if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text))) return type.cast(v);
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        T t = find(((ViewGroup) v).getChildAt(i), type, text);
        if (t != null) return t;
      }
    }
    return null;
  }

  static void click(MainActivity a, String label) {
    Button b = find(a.getWindow().getDecorView(), Button.class, label);
    // On failure the message lists the visible texts, showing what the screen held instead.
    assertNotNull("no button " + label + " in " + texts(a.getWindow().getDecorView()), b);
    b.performClick();
    idle();
  }

  /**
   * Runs every task queued on the paused main looper that is due now, without moving the clock.
   */
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /**
   * Null when the window has no WebView, which tests use to see that the screen page was removed.
   */
  static WebView web(MainActivity a) { return find(a.getWindow().getDecorView(), WebView.class, null); }

  static String loaded(MainActivity a) { return shadowOf(web(a)).getLastLoadedUrl(); }

  /** The TV's own address: its server takes 8080 or the next free port. */
  static String tv(MainActivity a) { return "http://127.0.0.1:" + ReflectionHelpers.getField(a, "port"); }

  /**
   * Reads the error stream for codes of 400 and up, because getInputStream throws on those.
   */
  static String get(String url) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
      return c.getResponseCode() + " " + new String(LocalStore.readAll(in, 1 << 20), LocalStore.UTF8);
    }
  }

  /**
   * Sends a down and then an up event, as a remote does, so handlers that act on either one run.
   */
  static void key(MainActivity a, int code) {
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    idle();
  }

  /**
   * Fills the first EditText found and fires the GO action, as the keyboard's go key would, so the
   * activity checks the entry.
   */
  static void type(MainActivity a, String text) {
    EditText field = find(a.getWindow().getDecorView(), EditText.class, null);
    field.setText(text);
    field.onEditorAction(EditorInfo.IME_ACTION_GO);
    idle();
  }

  /**
   * Cancel only appears when setup is opened from a running screen with Menu, so it is absent on
   * first start, as is New PIN.
   */
  @Test public void firstStartShowsTheSetupCard() {
    List<String> shown = texts(start().getWindow().getDecorView());
    assertTrue(shown.toString(), shown.containsAll(List.of("Masjid TV", "Use this TV only",
      "Set up here with the remote", "Or show a masjid set up on the website", "Start", "App 1.10  ·  pages 1")));
    assertFalse(shown.contains("Cancel"));
    assertFalse(shown.contains("New PIN"));
  }

  @Test public void tvOnlyServesTheScreenAndIsRemembered() throws Exception {
    MainActivity a = start();
    click(a, "Use this TV only");
    assertEquals(tv(a) + "/tv/local/", loaded(a));
    assertEquals("200 {\"ok\":true}", get(tv(a) + "/api/health"));
    // The banner is taken as the last visible text in depth-first order.
    String banner = texts(a.getWindow().getDecorView()).get(texts(a.getWindow().getDecorView()).size() - 1);
    assertTrue(banner, banner.endsWith("Menu (or tap): more"));
    // Destroys the first activity now and drops it from started; the second start then loads the
    // local screen with no click, which proves the choice was saved.
    started.remove(0).pause().stop().destroy();

    MainActivity again = start();
    assertEquals(tv(again) + "/tv/local/", loaded(again));
  }

  @Test public void theTvServesEachPageAndWhatItNames() throws Exception {
    MainActivity a = start();
    click(a, "Use this TV only");
    // Each page must be served as HTML and must name at least two /assets/ files, each of which
    // must answer 200.
    for (String page : new String[] {"tv/local/", "p/local/?display", "admin/", "connect/"}) {
      String html = get(tv(a) + "/" + page);
      assertTrue(page, html.startsWith("200 <!doctype html>"));
      // Captures src or href values that begin with /assets/, up to the closing quote.
      java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:src|href)=\"(/assets/[^\"]+)\"").matcher(html);
      int named = 0;
      for (; m.find(); named++) assertTrue(m.group(1), get(tv(a) + m.group(1)).startsWith("200 "));
      assertTrue(page, named >= 2);
    }
    // build.json comes back byte for byte, trailing newline included, and names build 1, matching
    // "pages 1" on the setup card.
    assertEquals("200 {\"build\": \"1\"}\n", get(tv(a) + "/build.json"));
  }

  @Test public void aSavedChangeRefreshesTheScreenAndShowsTheBannerAgain() throws Exception {
    MainActivity a = start();
    click(a, "Use this TV only");
    put(a, "{\"settings\":{\"name\":\"Noor\",\"lat\":51.5,\"lng\":-0.13}}");
    // The change reaches the open page as a call to its refresh hook, guarded so a page without
    // the hook is left alone.
    assertEquals("window.__mtvRefresh && window.__mtvRefresh()", shadowOf(web(a)).getLastEvaluatedJavascript());
    // Once a location is saved the banner hides after 90 s, and the next change shows it again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
    assertFalse(texts(a.getWindow().getDecorView()).stream().anyMatch(t -> t.endsWith("Menu (or tap): more")));
    put(a, "{\"settings\":{\"name\":\"Noor\",\"lat\":51.5,\"lng\":-0.12}}");
    assertTrue(texts(a.getWindow().getDecorView()).stream().anyMatch(t -> t.endsWith("Menu (or tap): more")));
  }

  /**
   * PUTs the JSON to the local settings API and requires 200; the idle lets the activity's
   * reaction run before the caller asserts.
   */
  static void put(MainActivity a, String settings) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(tv(a) + "/api/masjid/settings").openConnection();
    c.setRequestMethod("PUT");
    c.setDoOutput(true);
    c.getOutputStream().write(settings.getBytes(LocalStore.UTF8));
    assertEquals(200, c.getResponseCode());
    idle();
  }

  @Test public void remoteSetupShowsTheAdminSiteAndBackReturns() throws Exception {
    MainActivity a = start();
    click(a, "Set up here with the remote");
    assertEquals(tv(a) + "/admin/", loaded(a));
    // Signed in over loopback without a PIN.
    assertTrue(get(tv(a) + "/api/masjid").startsWith("200 "));
    // Kept so that after Back the test can check this WebView was destroyed rather than reused.
    WebView admin = web(a);
    key(a, KeyEvent.KEYCODE_BACK);
    assertEquals(tv(a) + "/tv/local/", loaded(a));
    assertTrue(shadowOf(admin).wasDestroyCalled());
  }

  @Test public void websiteScreensAreCheckedSavedAndShown() {
    MainActivity a = start();
    // An entry with a slash that is not a screen address is refused with a message, and no WebView
    // is made.
    type(a, "not a screen/admin");
    assertTrue(texts(a.getWindow().getDecorView())
      .contains("That isn’t a screen code or a screen address (https://…/tv/…)."));
    assertNull(web(a));

    // A code is lowercased onto the default site's /tv/ path and saved in Prefs.
    type(a, "Main-Hall");
    assertEquals("https://screens.example/tv/main-hall/", loaded(a));
    assertEquals("https://screens.example/tv/main-hall/", Prefs.screenUrl(a));

    // Menu opens setup with Cancel; a full address replaces the code.
    key(a, KeyEvent.KEYCODE_MENU);
    assertTrue(texts(a.getWindow().getDecorView()).contains("Cancel"));
    type(a, "https://screens.example/tv/north?x=1");
    // A query keeps the address without an added slash.
    assertEquals("https://screens.example/tv/north?x=1", loaded(a));

    // A page that moves to another /tv/ page on the same site is remembered; other sites are not.
    ReflectionHelpers.callInstanceMethod(shadowOf(web(a)).getWebViewClient(), "onPageFinished",
      ReflectionHelpers.ClassParameter.from(WebView.class, web(a)),
      ReflectionHelpers.ClassParameter.from(String.class, "https://screens.example/tv/south/"));
    // Calling onPageFinished with another /tv/ page on the same host overwrites the saved screen
    // address.
    assertEquals("https://screens.example/tv/south/", Prefs.screenUrl(a));
    // True means the WebView does not load the other host itself.
    assertTrue(shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), "https://elsewhere.example/tv/x/"));
  }

  /**
   * An upright device without leanback gets the /p/<code>/?display page; turning it to landscape
   * and passing the configuration change switches to /tv/<code>/.
   */
  @Test @Config(qualifiers = "port") public void uprightTabletGetsTheTabletViewAndTurning() {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
      .setSystemFeature("android.software.leanback", false);
    // Built here rather than through start() because the test needs the controller for
    // configurationChange.
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    started.add(c);
    type(c.get(), "masjid-an-noor");
    assertEquals("https://screens.example/p/masjid-an-noor/?display", loaded(c.get()));
    RuntimeEnvironment.setQualifiers("land");
    c.configurationChange();
    idle();
    assertEquals("https://screens.example/tv/masjid-an-noor/", loaded(c.get()));
  }

  @Test public void backTwiceWithinTwoAndAHalfSecondsCloses() {
    MainActivity a = start();
    click(a, "Use this TV only");
    key(a, KeyEvent.KEYCODE_BACK);
    // The first Back only shows the toast; the second comes with no clock advance between, so it
    // falls inside the window and finishes.
    assertEquals("Press Back again to close the screen", ShadowToast.getTextOfLatestToast());
    assertFalse(a.isFinishing());
    key(a, KeyEvent.KEYCODE_BACK);
    assertTrue(a.isFinishing());
  }

  @Test public void newPinSignsEverySessionOut() throws Exception {
    MainActivity a = start();
    click(a, "Use this TV only");
    LocalStore store = ReflectionHelpers.getField(a, "store");
    String pin = store.pin();
    // A session made before the reset must fail validation after it.
    String token = store.createSession();
    key(a, KeyEvent.KEYCODE_MENU);
    click(a, "New PIN");
    assertFalse(store.validSession(token));
    assertNotEquals(pin, store.pin());
    assertTrue(texts(a.getWindow().getDecorView()).contains("Back to the screen"));
  }

  @Test public void aFailedMainPageShowsCantReachAndRetries() {
    MainActivity a = start();
    type(a, "masjid-an-noor");
    WebView w = web(a);
    WebResourceRequest main = request(true);
    // An error for a part of the page, not the main frame, shows no error page.
    shadowOf(w).getWebViewClient().onReceivedError(w, request(false), error());
    assertNull(shadowOf(w).getLastLoadDataWithBaseURL());
    shadowOf(w).getWebViewClient().onReceivedError(w, main, error());
    assertTrue(shadowOf(w).getLastLoadDataWithBaseURL().data.contains("Can\u2019t reach the masjid\u2019s screen"));
    w.loadUrl("about:blank"); // marks the load so the retry shows
    // Worked timing: after 29 s the last load is still about:blank, and one more second brings the
    // retry of the saved screen, so the retry fires at 30 s.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
    assertEquals("about:blank", loaded(a));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("https://screens.example/tv/masjid-an-noor/", loaded(a));
  }

  @Test public void aDeadRendererIsReplacedTwoSecondsLater() {
    MainActivity a = start();
    click(a, "Use this TV only");
    WebView dead = web(a);
    // The callback must return true, which tells the WebView the crash was handled; the dead view
    // is removed at once and a fresh one loads the local screen 2 s later.
    assertTrue(shadowOf(dead).getWebViewClient().onRenderProcessGone(dead, new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return 0; }
    }));
    assertNull(web(a));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertNotSame(dead, web(a));
    assertEquals(tv(a) + "/tv/local/", loaded(a));
  }

  @Test public void installReceiverTakesTheInstallersResult() throws Exception {
    MainActivity a = start();
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    // With a pending user action the receiver starts the confirm intent carried in EXTRA_INTENT.
    new InstallReceiver().onReceive(a, new Intent()
      .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
      .putExtra(Intent.EXTRA_INTENT, confirm));
    assertEquals(confirm.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

    new InstallReceiver().onReceive(a, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
    // Success and failure both go to analytics.queue; failure also shows a toast carrying the
    // installer's message.
    new InstallReceiver().onReceive(a, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
      .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_VERSION_DOWNGRADE"));
    assertEquals("The update could not be installed: INSTALL_FAILED_VERSION_DOWNGRADE", ShadowToast.getTextOfLatestToast());
    String queue = new String(LocalStore.read(new File(a.getFilesDir(), "analytics.queue")), LocalStore.UTF8);
    assertTrue(queue, queue.contains("\"event\":\"app.update\",\"result\":\"ok\""));
    assertTrue(queue, queue.contains("\"result\":\"error_install\",\"props\":{\"what\":\"app\",\"status\":1}"));
  }

  /**
   * A fixed request for the masjid-an-noor screen; mainFrame chooses whether the error concerns
   * the page itself or a part of it.
   */
  static WebResourceRequest request(final boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse("https://screens.example/tv/masjid-an-noor/"); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /**
   * A fixed error handed to onReceivedError; the tests only check where it leads.
   */
  static WebResourceError error() {
    return new WebResourceError() {
      @Override public int getErrorCode() { return -2; }
      @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };
  }
}
