package app.dramevex.player;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The whole player: one WebView filling the screen. Online it opens the masjid's /tv/<slug> page;
 * in TV-only mode it serves its own screen and settings page from this TV. Here we keep the WebView
 * alive, retry when a load fails, and replace the renderer if it dies.
 */
public class MainActivity extends Activity {
  private static final long RETRY_MS = 30_000;
  /**
   * 6 × 3,600,000 = 21,600,000 ms; the int result fits before widening to long.
   */
  private static final long CHECK_MS = 6 * 3600_000; // how often to look for app/page updates
  private static final long CHECK_IN_MS = 30 * 60_000; // how often to tell the website we're alive
  private static final int PORT = 8080;
  // The website; the JVM property screens.root points the app elsewhere.
  private static final String ROOT = System.getProperty("screens.root", "https://screens.example");
  private static final String UPDATE_MANIFEST = ROOT + "/app/version.json";

  private FrameLayout root;
  private WebView web;
  private String url;
  private LocalServer server;
  private LocalStore store;
  private int port;
  private long startedAt = SystemClock.elapsedRealtime(); // for the check-in's uptime

  private long backPressedAt;
  private volatile Updates.Info apkUpdate;  // newest app build, if newer than this one
  private volatile boolean installing;
  private Updates updates;                  // where over-the-air page updates live and apply
  private String bundledBuild;              // build of the page bundled in the APK, read lazily
  private TextView updateBadge;
  private TextView banner;
  private int lastOrientation = -1;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable retry = new Runnable() { @Override public void run() {
    if (web != null && url != null) load();
  }};
  private final Runnable hideBanner = new Runnable() { @Override public void run() {
    if (banner != null && store != null && store.hasLocation()) banner.setVisibility(View.GONE);
  }};
  private final Runnable checkForUpdates = new Runnable() { @Override public void run() {
    checkUpdates();
    // Rescheduled whatever the result. Offline, checkUpdates simply returns.
    handler.postDelayed(this, CHECK_MS);
  }};
  private final Runnable checkIn = new Runnable() { @Override public void run() {
    sendCheckIn();
    // Queued analytics are sent only with a network.
    if (online()) Analytics.flush();
    handler.postDelayed(this, CHECK_IN_MS);
  }};

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Keep the screen awake.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    root = new FrameLayout(this);
    root.setBackgroundColor(0xFF000000);
    setContentView(root);
    // The starting orientation, so the first configuration change can be compared with it.
    lastOrientation = getResources().getConfiguration().orientation;
    updates = new Updates(new File(getFilesDir(), "web-updates"), 11);

    url = Prefs.screenUrl(this);
    Analytics.visitor = Prefs.deviceId(this);
    Analytics.init(getFilesDir());
    Analytics.userAgent = "DrameVex-Android/1.10 (Linux; Android "
      + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    Analytics.track("app.open", null, Analytics.props(
      "mode", url == null ? "setup" : local() ? "tv_only" : tabletUpright() ? "tablet" : "online",
      "tv", isTv(), "pagesUpdated", updates.activeDir() != null));
    if (url == null) showSetup(false); else showScreen();
    // First checks after 20 s and 60 s; the runnables then repeat themselves.
    handler.postDelayed(checkForUpdates, 20_000);
    handler.postDelayed(checkIn, 60_000);
  }

  private boolean local() {
    return Prefs.LOCAL.equals(url);
  }

  // ── screen ──────────────────────────────────────────────────────────────

  private void showScreen() {
    // If the local server cannot start, setup is shown instead of an empty WebView.
    if (local() && !startServer()) { url = null; showSetup(false); return; }
    root.removeAllViews();
    // A WebView shown before, now out of the layout, is destroyed and never used again.
    if (web != null) web.destroy();
    web = new WebView(this);
    web.setBackgroundColor(0xFF000000);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(false); // media plays without a touch
    s.setUserAgentString(s.getUserAgentString() + " DrameVex-Android/1.10");
    web.setWebViewClient(new ScreenClient());
    root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    web.requestFocus();
    // The setup site on the TV already shows the address and PIN, so no banner is added there.
    if (local() && !adminOnTv) showBanner(); // the setup address and PIN
    showUpdateBadge();
    load();
  }

  private void load() {
    // A direct load cancels any queued retry, so two loads never race.
    handler.removeCallbacks(retry);
    // Offline, the cached copy is used first, so the last page seen can still show.
    web.getSettings().setCacheMode(online() ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
    web.loadUrl(pageUrl());
  }

  /**
   * The page this device shows. Local mode is the TV-only screen (the player itself), the setup
   * site on this TV with the remote, or the phone connect page mid-setup. Online mode is the
   * masjid's hosted screen: on a tablet held upright it opens the masjid's hosted tablet view
   * (/p/slug/?display), elsewhere the screen address as saved.
   */
  private String pageUrl() {
    if (local()) {
      String base = "http://127.0.0.1:" + port;
      // The setup site wins over the connect page if both flags are set.
      if (adminOnTv) return base + "/admin/";
      if (connectPage) return base + "/connect/";
      return base + (tabletUpright() ? "/p/local/?display" : "/tv/local/");
    }
    if (tabletUpright()) {
      Uri u = Uri.parse(url);
      List<String> parts = u.getPathSegments();
      // /tv/<slug> -> /p/<slug>/?display
      if (parts.size() >= 2 && "tv".equals(parts.get(0))) {
        return u.getScheme() + "://" + u.getEncodedAuthority() + "/p/" + parts.get(1) + "/?display";
      }
    }
    return url;
  }

  /** A real TV box. Android TV reports UI_MODE_TYPE_TELEVISION; leanback is the older signal. */
  private boolean isTv() {
    UiModeManager m = (UiModeManager) getSystemService(UI_MODE_SERVICE);
    return (m != null && m.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
      || getPackageManager().hasSystemFeature("android.software.leanback");
  }

  /** A phone or tablet held upright. */
  private boolean tabletUpright() {
    return !isTv() && getResources().getConfiguration().orientation
      == Configuration.ORIENTATION_PORTRAIT;
  }

  @Override public void onConfigurationChanged(Configuration cfg) {
    super.onConfigurationChanged(cfg);
    // A tablet turned upright/landscape gets the page for its new orientation.
    if (cfg.orientation != lastOrientation) {
      lastOrientation = cfg.orientation;
      // On a TV the page does not depend on orientation, and the setup site keeps its place.
      if (web != null && !adminOnTv && !isTv()) load();
    }
  }

  // ── network ─────────────────────────────────────────────────────────────

  private boolean online() {
    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    NetworkInfo n = cm == null ? null : cm.getActiveNetworkInfo();
    return n != null && n.isConnected();
  }

  /** What kind of link the screen has — just the type, never the network name or password. */
  private String networkKind() {
    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    NetworkInfo n = cm == null ? null : cm.getActiveNetworkInfo();
    if (n == null || !n.isConnected()) return "none";
    if (n.getType() == ConnectivityManager.TYPE_WIFI) return "wifi";
    if (n.getType() == ConnectivityManager.TYPE_ETHERNET) return "ethernet";
    return "other";
  }

  /** The one site this window may show; links anywhere else are not followed. */
  private boolean sameSite(Uri u) {
    if (local())
      return "http".equals(u.getScheme()) && "127.0.0.1".equals(u.getHost()) && u.getPort() == port;
    Uri base = Uri.parse(url);
    // Online, any https URL on the saved host passes, whatever the port.
    return "https".equals(u.getScheme()) && u.getHost() != null && u.getHost().equals(base.getHost());
  }

  private long loadFailTracked;

  /**
   * Reports a failed load with its error code. Throttled to once every six hours: a broken screen
   * retries every 30s and must not flood the analytics.
   */
  private void loadFailed(int code) {
    long now = SystemClock.elapsedRealtime(); // monotonic: a clock jump must not suppress an outage
    // Zero means nothing has been reported yet. 6 × 3,600,000 = 21,600,000 ms, which fits in an
    // int.
    if (loadFailTracked != 0 && now - loadFailTracked < 6 * 3_600_000) return;
    loadFailTracked = now;
    Analytics.track("screen.load", "error_network",
      Analytics.props("mode", local() ? "tv_only" : "online", "code", code, "online", online()));
  }

  private void failed() {
    // A null base URL means this message page is not same-site, and any link on it stays put.
    web.loadDataWithBaseURL(null,
      "<html><body style='margin:0;height:100vh;display:grid;place-items:center;background:#0A1430;"
      + "color:#fff;font:28px sans-serif;text-align:center'><div><p style='font-size:40px;margin:0 0 16px'>"
      + "Can\u2019t reach the masjid\u2019s screen</p><p style='opacity:.75;margin:0'>Check the internet "
      + "connection. Trying again every 30 seconds.</p></div></body></html>", "text/html", "utf-8", null);
    // At most one retry is queued at a time.
    handler.removeCallbacks(retry);
    handler.postDelayed(retry, RETRY_MS);
  }

  // ── local server ────────────────────────────────────────────────────────

  private boolean startServer() {
    // The server outlives showScreen calls and is started only once.
    if (server != null) return true;
    try {
      // The store must exist before the server, and phoneHelp reads its PIN. The timezone is the
      // device's default zone id.
      store = new LocalStore(new File(getFilesDir(), "local"), TimeZone.getDefault().getID());
      server = new LocalServer(store, new LocalServer.Assets() {
        @Override public InputStream open(String path) throws IOException {
          // Prefer a page update over the one bundled in the APK, canonical-path checked so
          // "../" can never escape the update directory onto the rest of the device.
          File dir = updates.activeDir();
          if (dir != null) {
            File f = new File(dir, path);
            // The separator suffix is required. Without it, a sibling directory whose name merely
            // starts with the update directory's name would pass, e.g. "/x/web" against
            // "/x/web2/f". isFile also keeps a directory from being opened as a page.
            if (f.isFile() && f.getCanonicalPath()
                  .startsWith(dir.getCanonicalPath() + File.separator)) {
              return new FileInputStream(f);
            }
          }
          return getAssets().open("web/" + path);
        }
      }, new LocalServer.Listener() {
        @Override public void changed() {
          handler.post(new Runnable() { @Override public void run() {
            if (web != null) web.evaluateJavascript("window.__mtvRefresh && window.__mtvRefresh()", null);
            if (!adminOnTv) showBanner();
          }});
        }
      }, true);
      // local.phone: "ok" when a phone first connects, "fail_no_phone" if none has after 30 minutes.
      final long serverAt = SystemClock.elapsedRealtime();
      // afterMin is whole minutes from server start, e.g. 95 s gives 1.
      server.onPhone = new Runnable() { @Override public void run() {
        Analytics.track("local.phone", "ok", Analytics.props(
          "afterMin", (SystemClock.elapsedRealtime() - serverAt) / 60_000,
          "setupWifi", hotspot != null));
      }};
      handler.postDelayed(new Runnable() { @Override public void run() {
        // Reported only if, 30 minutes on, no phone has come and no location has been saved.
        if (server != null && !server.phoneSeen() && store != null && !store.hasLocation()) {
          Analytics.track("local.phone", "fail_no_phone", Analytics.props(
            "network", networkKind(), "setupWifi", hotspot != null, "remote", adminOnTv));
        }
      }}, 30 * 60_000); // 30 minutes
      port = server.start(PORT);
      List<String> addrs = phoneAddresses();
      // The first address is the best one, because phoneAddresses lists Wi-Fi and Ethernet first.
      server.phoneAddress = addrs.isEmpty() ? null : addrs.get(0);
      return true;
    } catch (IOException e) {
      // Nulled so the next showScreen tries to start the server again.
      server = null;
      Toast.makeText(this, "Could not start the screen on this TV: " + e.getMessage(),
        Toast.LENGTH_LONG).show();
      return false;
    }
  }

  private void stopServer() {
    if (server != null) server.stop();
    server = null;
  }

  /** Every address a phone can reach the TV at, best first (Wi-Fi/Ethernet before anything else). */
  private List<String> phoneAddresses() {
    // Interfaces named wlan* or eth* go first; other up, non-loopback interfaces follow.
    List<String> best = new ArrayList<>(), rest = new ArrayList<>();
    try {
      for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!iface.isUp() || iface.isLoopback()) continue;
        String name = iface.getName();
        boolean preferred = name.startsWith("wlan") || name.startsWith("eth");
        for (InetAddress a : Collections.list(iface.getInetAddresses())) {
          // Only private IPv4 addresses: 10/8, 172.16/12 and 192.168/16.
          if (!(a instanceof Inet4Address) || a.isLoopbackAddress() || !a.isSiteLocalAddress()) continue;
          String address = "http://" + a.getHostAddress() + ":" + port;
          (preferred ? best : rest).add(address);
        }
      }
    } catch (Exception e) { /* no usable network */ }
    // Anything found before a failure is kept, and no network gives an empty list.
    best.addAll(rest);
    return best;
  }

  /** The URL a phone should open: the best address, or null with no network. */
  private String phoneAddress() {
    List<String> addrs = phoneAddresses();
    return addrs.isEmpty() ? null : addrs.get(0);
  }

  /**
   * Prove the server works, from inside the TV: connect to its own phone address and ask for
   * /api/health, so a phone that cannot connect can be told apart from a server that is down.
   */
  private void checkReachable(final TextView result) {
    final String address = phoneAddress();
    // With no network the status line is left empty.
    if (address == null) return;
    result.setText("Checking " + address + " \u2026");
    new Thread(new Runnable() { @Override public void run() {
      Uri u = Uri.parse(address);
      String verdict;
      Socket s = new Socket();
      try {
        // This connects to the LAN address a phone would use, not loopback, so it tests the same
        // interface a phone reaches. Connect and read each give up after 3 s.
        s.connect(new InetSocketAddress(u.getHost(), u.getPort()), 3_000);
        s.setSoTimeout(3_000);
        s.getOutputStream()
          .write("GET /api/health HTTP/1.0\r\nHost: x\r\n\r\n".getBytes("UTF-8"));
        // Twelve bytes cover the status line up to the code, "HTTP/1.1 200".
        byte[] buf = new byte[12];
        int n = s.getInputStream().read(buf);
        // The check mark that starts the success text is also what the analytics below tests, so
        // the two must change together.
        verdict = n > 0 && new String(buf, 0, n, "UTF-8").contains("200")
          ? "\u2713 This TV answers at " + address + ". If a phone on the same Wi-Fi still can\u2019t "
            + "open it, the router is keeping devices apart (a setting often called AP or client "
            + "isolation). Use \u201cSet up here with the remote\u201d instead."
          : "This TV did not answer at " + address + ".";
      } catch (IOException e) {
        verdict = "This TV did not answer at " + address + " (" + e.getMessage() + ").";
      } finally {
        try { s.close(); } catch (IOException ignored) {}
      }
      // Shape only — no address, no network name.
      Analytics.track("local.self_check", verdict.startsWith("\u2713") ? "ok" : "fail_no_answer",
        Analytics.props("network", networkKind()));
      final String out = verdict;
      handler.post(new Runnable() { @Override public void run() { result.setText(out); } });
    }}, "masjid-tv-check").start();
  }

  /** One line behind the banner and the setup box: the fastest way to get a phone connected. */
  private String phoneHelp() {
    // connectInfo is non-null only while the setup Wi-Fi is on. The store must be non-null, which
    // every caller checks.
    Map<String, Object> conn = server == null ? null : server.connectInfo;
    if (conn != null) {
      return "Setup Wi-Fi \u201c" + conn.get("ssid") + "\u201d is on: Menu shows its QR codes  \u00b7  PIN "
        + store.pin();
    }
    String address = phoneAddress();
    if (address == null) return "Connect this TV to Wi-Fi to set it up from a phone.";
    return "Set up from a phone on the same Wi-Fi: open " + address + "  \u00b7  PIN " + store.pin();
  }

  // ── setup banner (local mode, briefly after the screen appears) ─────────

  private void showBanner() {
    if (store == null || web == null) return;
    // showScreen removes all views, so after a rebuild this test fails and a new banner is made.
    if (banner != null && banner.getParent() != null) { // re-show, e.g. after a phone saves something
      banner.setText(phoneHelp() + "  \u00b7  Menu (or tap): more");
      banner.setVisibility(View.VISIBLE);
      handler.removeCallbacks(hideBanner);
      handler.postDelayed(hideBanner, 90_000);
      return;
    }
    banner = text("", 20, 0xFFFFFFFF);
    banner.setPadding(dp(20), dp(12), dp(20), dp(12));
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(Color.argb(225, 10, 20, 48));
    bg.setCornerRadius(dp(12));
    banner.setBackground(bg);
    // A tap opens setup too: the banner points at an address, and an address is something a
    // person should be able to touch. On a TV with no touch, the remote's Menu does the same.
    banner.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { showSetup(true); }
    });
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    lp.bottomMargin = dp(28);
    root.addView(banner, lp);
    banner.setText(phoneHelp() + "  \u00b7  Menu (or tap): more");
    banner.setVisibility(View.VISIBLE);
    // The banner hides after 90 s only once a location is saved; until then it stays.
    handler.removeCallbacks(hideBanner);
    handler.postDelayed(hideBanner, 90_000);
  }

  // ── setup Wi-Fi (the TV makes its own network; no router needed) ────────

  /** The setup Wi-Fi while it is on; null means off. */
  private WifiManager.LocalOnlyHotspotReservation hotspot;

  /** Request code for the setup Wi-Fi permissions. */
  private static final int WIFI_PERMISSION = 7;

  /** The permissions the setup Wi-Fi needs: nearby Wi-Fi devices from Android 13, location before. */
  private String[] wifiPermissions() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      ? new String[]{ "android.permission.NEARBY_WIFI_DEVICES" }
      : new String[]{ "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
  }

  private void startSetupWifi() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      Toast.makeText(this, "This TV\u2019s Android is too old to make its own Wi-Fi (it needs Android 8). "
        + "Use a phone hotspot instead.", Toast.LENGTH_LONG).show();
      return;
    }
    if (hotspot != null) { showConnectPage(); return; }
    // Ask for the permission first; the request's result starts the Wi-Fi again.
    String[] perms = wifiPermissions();
    // Only the first permission is checked: nearby devices from 33, fine location before.
    if (checkSelfPermission(perms[0]) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(perms, WIFI_PERMISSION);
      return;
    }
    // Taken before the hotspot starts, so findHotspotAddress can tell the new address apart.
    final List<String> before = phoneAddresses();
    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
    if (wm == null) { Toast.makeText(this, "This TV has no Wi-Fi to share.", Toast.LENGTH_LONG).show(); return; }
    Toast.makeText(this, "Starting the setup Wi-Fi\u2026", Toast.LENGTH_SHORT).show();
    try {
      // The callbacks run on handler, the main looper, so they may touch hotspot, the server and
      // views directly.
      wm.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
        @Override public void onStarted(final WifiManager.LocalOnlyHotspotReservation res) {
          hotspot = res;
          // Values may come wrapped in quotes; unquote strips one matched pair.
          String ssid, pass;
          // SoftApConfiguration exists from API 30. Below it, WifiConfiguration may be null,
          // giving empty strings after unquote.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SoftApConfiguration c = res.getSoftApConfiguration();
            ssid = c.getSsid();
            pass = c.getPassphrase();
          } else {
            WifiConfiguration c = res.getWifiConfiguration();
            ssid = c == null ? null : c.SSID;
            pass = c == null ? null : c.preSharedKey;
          }
          Map<String, Object> ci = new LinkedHashMap<>();
          ci.put("ssid", unquote(ssid));
          ci.put("passphrase", unquote(pass));
          // Without a running server the details are not published. The connect page still opens.
          if (server != null) server.connectInfo = ci;
          // The hotspot's address is learned by waiting for the interface to come up.
          findHotspotAddress(ci, before, 0);
          showConnectPage();
          Analytics.track("wifi.setup", "ok");
        }
        @Override public void onStopped() { hotspotOff(); }
        @Override public void onFailed(int reason) {
          hotspotOff();
          String why = reason == ERROR_INCOMPATIBLE_MODE
            ? "turn off any hotspot or tethering on this TV first"
            : reason == ERROR_TETHERING_DISALLOWED ? "this TV does not allow apps to make a Wi-Fi network"
            : reason == ERROR_NO_CHANNEL ? "no free Wi-Fi channel" : "this TV refused (code " + reason + ")";
          Analytics.track("wifi.setup",
            reason == ERROR_INCOMPATIBLE_MODE ? "fail_incompatible_mode"
              : reason == ERROR_TETHERING_DISALLOWED ? "fail_disallowed"
              : reason == ERROR_NO_CHANNEL ? "fail_no_channel" : "fail_refused",
            Analytics.props("code", reason));
          Toast.makeText(MainActivity.this, "Could not start the setup Wi-Fi: " + why
            + ". Use a phone hotspot instead.", Toast.LENGTH_LONG).show();
        }
      }, handler);
    } catch (RuntimeException e) {
      // A refusal (e.g. a SecurityException) must not crash the setup screen.
      Analytics.track("wifi.setup", e instanceof SecurityException ? "fail_permission" : "error_start",
        Analytics.props("sdk", Build.VERSION.SDK_INT));
      // Below 33 the permission is location, and turning Location off can also block the hotspot.
      Toast.makeText(this, "Could not start the setup Wi-Fi: " + e.getMessage()
        + (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? ". Is Location turned on in this TV\u2019s settings?" : ""), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The hotspot's address shows up a little after it starts, so look for it once a second, up to
   * ten more times, and add it to the connect info once found.
   */
  private void findHotspotAddress(final Map<String, Object> ci, final List<String> before, final int tries) {
    handler.postDelayed(new Runnable() { @Override public void run() {
      // Stops looking once the hotspot is off or the server has gone.
      if (hotspot == null || server == null) return;
      // The hotspot's address is one that was not there before it came up.
      String address = null;
      // An address in the list taken before the hotspot started is not the hotspot's.
      for (String a : phoneAddresses()) if (!before.contains(a)) { address = a; break; }
      // tries runs 0 to 10, so there are eleven looks about a second apart, roughly 11 s in all,
      // before the fallback below.
      if (address == null && tries < 10) {
        findHotspotAddress(ci, before, tries + 1); // not up yet; one more look a second later
        return;
      }
      // Fallback: the first address whose last octet is 1, the usual address of the device hosting
      // a network.
      if (address == null) for (String a : phoneAddresses()) {
        Matcher dot1 = Pattern.compile("http://[0-9.]+\\.1:\\d+").matcher(a);
        if (dot1.matches()) { address = a; break; } // fall back to an address ending in .1
      }
      if (address != null) {
        // A new map replaces the published one instead of being changed in place. Without an
        // address, connectInfo keeps the name and passphrase only.
        Map<String, Object> full = new LinkedHashMap<>(ci);
        full.put("address", address);
        server.connectInfo = full;
      }
    }}, 1_000);
  }

  /**
   * Strips one matched pair of surrounding quotes. Only a matched pair is removed, so a name that
   * merely begins or ends with a quote mark is kept whole. Null becomes "".
   */
  private static String unquote(String s) {
    // Examples: "\"abc\"" becomes abc; a lone "\"" (length 1) is kept; null becomes "", so map
    // values are never null.
    if (s == null) return "";
    return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
  }

  /** Shows the page a phone uses to connect to the setup Wi-Fi. */
  private void showConnectPage() { connectPage = true; adminOnTv = false; showScreen(); }

  private void stopSetupWifi() {
    // Closing releases the reservation. hotspotOff also runs from onStopped, and running it twice
    // is harmless.
    if (hotspot != null) hotspot.close();
    hotspotOff();
  }

  private void hotspotOff() {
    hotspot = null;
    if (server != null) server.connectInfo = null;
  }

  @Override public void onRequestPermissionsResult(int request, String[] perms, int[] results) {
    if (request != WIFI_PERMISSION) return;
    // Results are empty when the request is interrupted, which counts as a refusal.
    if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
      startSetupWifi();
    } else {
      Toast.makeText(this, "Masjid TV needs that permission to make its own Wi-Fi. "
        + "You can use a phone hotspot instead.", Toast.LENGTH_LONG).show();
    }
  }

  // ── in-app updates ────────────────────────────────────────────────────

  private boolean connectPage; // showing the phone pairing page (setup in progress)

  /** The build bundled in this APK's assets ("" if the asset is missing or unreadable). */
  private String bundledBuild() {
    // Cached after the first call. "" is cached as well, so a missing asset is not re-read.
    if (bundledBuild == null) {
      try (InputStream in = getAssets().open("web/build.json")) {
        Map<String, Object> m = Json.parseObject(new String(LocalStore.readAll(in, 4096), LocalStore.UTF8));
        Object b = m.get("build");
        bundledBuild = b instanceof String ? (String) b : "";
      } catch (IOException | IllegalArgumentException e) { bundledBuild = ""; }
    }
    return bundledBuild;
  }

  /** GET a URL into a stream; the caller closes it. */
  private static InputStream fetch(String url) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(15_000);
    c.setReadTimeout(30_000);
    c.setRequestProperty("User-Agent", "DrameVex-Android/1.10");
    // Any status but 200 fails, including redirects the connection does not follow itself. The
    // connection is dropped before throwing.
    if (c.getResponseCode() != 200) { c.disconnect(); throw new IOException("HTTP " + c.getResponseCode()); }
    return c.getInputStream();
  }

  /**
   * POST the periodic check-in to the website: device id, mode, app and device details, and
   * either the slug (online) or the screen's name and timezone (local mode).
   */
  private void sendCheckIn() {
    // There is nothing to report without a network or before a mode is chosen.
    if (!online() || url == null) return;
    final Map<String, Object> body = new LinkedHashMap<>();
    body.put("id", Prefs.deviceId(this));
    body.put("kind", "app");
    body.put("mode", local() ? "local" : tabletUpright() ? "tablet" : "online");
    if (local() && store != null) {
      try {
        Map<String, Object> s = Json.parseObject(store.settingsJson());
        body.put("name", s.get("name") instanceof String ? s.get("name") : "");
        body.put("tz", s.get("timezone") instanceof String ? s.get("timezone") : "");
      } catch (IllegalArgumentException ignored) {}
    } else {
      List<String> parts = Uri.parse(url).getPathSegments(); // /tv/<slug> -> slug
      if (parts.size() >= 2) body.put("slug", parts.get(1));
    }
    body.put("version", "1.10");
    body.put("model", (Build.MANUFACTURER + " " + Build.MODEL).trim());
    body.put("os", "Android " + Build.VERSION.RELEASE);
    // Milliseconds since this activity object was created, not since boot.
    body.put("uptime", SystemClock.elapsedRealtime() - startedAt);

    // The network call runs off the main thread, where Android forbids it.
    new Thread(new Runnable() { @Override public void run() {
      try {
        HttpURLConnection c = (HttpURLConnection) new URL(ROOT + "/api/stats/ping").openConnection();
        c.setConnectTimeout(15_000);
        c.setReadTimeout(15_000);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("User-Agent", "DrameVex-Android/1.10");
        try (OutputStream o = c.getOutputStream()) {
          o.write(Json.write(body).getBytes(LocalStore.UTF8));
        }
        c.getResponseCode(); // read to let it land; a refusal costs one check-in, nothing else
        c.disconnect();
      } catch (IOException ignored) { /* a missed check-in is not an error */ }
    }}, "masjid-tv-check-in").start();
  }

  /**
   * Fetch the manifest; then, if it is newer, surface the new app or download the new pages.
   * Pages install by themselves in local mode. The APK never installs itself: the update is
   * offered on screen and in setup.
   */
  private void checkUpdates() {
    if (!online()) return;
    // Read on the main thread before the worker starts, because url can change while the download
    // runs.
    final boolean localMode = local();
    new Thread(new Runnable() { @Override public void run() {
      try {
        Updates.Info info;
        try (InputStream in = fetch(UPDATE_MANIFEST)) {
          info = Updates.parse(new String(LocalStore.readAll(in, 64 * 1024), LocalStore.UTF8));
        }
        if (updates.wantsApk(info)) {
          apkUpdate = info;
          // apkUpdate is volatile so the main thread sees what this worker wrote. Views are only
          // touched from the posted runnable.
          handler.post(new Runnable() { @Override public void run() { showUpdateBadge(); } });
        }
        if (localMode && updates.wantsWeb(info, bundledBuild())) {
          InputStream in = fetch(ROOT + info.webUrl);
          try {
            updates.installWeb(in, info);
          } catch (IOException | IllegalArgumentException e) {
            Analytics.track("app.update", "error_install", Analytics.props("what", "pages"));
            // Rethrown so the success event and reload are skipped. The outer catch swallows it.
            throw e;
          } finally {
            // The stream is closed whether the install succeeded or not.
            in.close();
          }
          Analytics.track("app.update", "ok", Analytics.props("what", "pages", "build", info.webBuild));
          // Reload the local screen so the new pages show; the setup site is left alone.
          handler.post(new Runnable() { @Override public void run() {
            // The mode is checked again here because it may have changed during the download.
            if (web != null && local() && !adminOnTv) web.reload();
          }});
        }
      } catch (IOException | IllegalArgumentException ignored) {
        // No internet or a bad manifest: the next check is six hours away.
      }
    }}, "masjid-tv-updates").start();
  }

  private void showUpdateBadge() {
    if (apkUpdate == null || web == null || adminOnTv) {
      if (updateBadge != null) updateBadge.setVisibility(View.GONE);
      return;
    }
    if (updateBadge != null && updateBadge.getParent() != null) {
      updateBadge.setText("Update available: Masjid TV " + apkUpdate.apkName + "  ·  press Menu");
      updateBadge.setVisibility(View.VISIBLE);
      return;
    }
    updateBadge = text("", 16, 0xFFFFFFFF);
    updateBadge.setPadding(dp(14), dp(8), dp(14), dp(8));
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(Color.argb(225, 15, 77, 63));
    bg.setCornerRadius(dp(10));
    updateBadge.setBackground(bg);
    updateBadge.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { showSetup(true); } // where updating lives
    });
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.END);
    lp.topMargin = dp(16);
    lp.rightMargin = dp(16);
    root.addView(updateBadge, lp);
    updateBadge.setText("Update available: Masjid TV " + apkUpdate.apkName + "  ·  press Menu");
    updateBadge.setVisibility(View.VISIBLE);
  }

  /** Download the newer APK, verify it, and hand it to the system installer. */
  private void updateApp() {
    Updates.Info info = apkUpdate;
    // installing is volatile. It is set here on the main thread and cleared by the worker, so a
    // second press during a download does nothing.
    if (info == null || installing) return;
    // Installing apps is allowed per app — if it is off, send the person straight to its screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
      try {
        startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + getPackageName())));
        Toast.makeText(this, "Allow Masjid TV to install apps, then press Back and choose Update again.",
          Toast.LENGTH_LONG).show();
        return;
      } catch (ActivityNotFoundException ignored) {} // no such screen: just try
    }
    installing = true;
    Analytics.track("app.update", "ok_started", Analytics.props("what", "app", "to", info.apkName));
    Toast.makeText(this, "Downloading Masjid TV " + info.apkName + "…", Toast.LENGTH_LONG).show();
    new Thread(new Runnable() { @Override public void run() {
      // A single fixed file is fine because installing allows one download at a time.
      File tmp = new File(getCacheDir(), "update.apk");
      try {
        try (InputStream in = fetch(ROOT + info.apkUrl)) {
          // The manifest's size and hash and a 100 MiB ceiling go to the download.
          Updates.download(in, tmp, info.apkSize, info.apkSha, Updates.MAX_APK);
        }
        // The verified apk goes to a PackageInstaller session.
        PackageInstaller pi = getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
          PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(getPackageName());
        // The session id doubles as the PendingIntent request code, so each install session gets
        // its own PendingIntent. Otherwise FLAG_UPDATE_CURRENT would reuse one and overwrite an
        // earlier one's extras.
        int sessionId = pi.createSession(params);
        PackageInstaller.Session session = pi.openSession(sessionId);
        try {
          try (OutputStream os = session.openWrite("masjid-tv.apk", 0, tmp.length());
               FileInputStream fis = new FileInputStream(tmp)) {
            byte[] buf = new byte[64 * 1024];
            // read returns -1 at the end and never 0 with a non-empty buffer, so > 0 ends the
            // loop.
            for (int n; (n = fis.read(buf)) > 0; ) os.write(buf, 0, n);
            // The bytes are flushed to the session before commit reads them.
            session.fsync(os);
          }
          // The result comes back to InstallReceiver.
          Intent status = new Intent(MainActivity.this, InstallReceiver.class);
          // From Android 12 a mutability flag is mandatory. It must be mutable because the
          // installer adds the result status to the intent before broadcasting it.
          PendingIntent pending = PendingIntent.getBroadcast(MainActivity.this,
            sessionId, status, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)
              | PendingIntent.FLAG_UPDATE_CURRENT);
          session.commit(pending.getIntentSender());
        } finally {
          // The session is closed in every case. After commit the installer carries on without it.
          session.close();
        }
      } catch (Exception e) { // a failed download, or the installer refusing the session
        // Any IOException is labelled a download error, including a failed write into the session.
        Analytics.track("app.update",
          e instanceof IOException ? "error_download" : "error_install",
          Analytics.props("what", "app", "to", info.apkName));
        handler.post(new Runnable() { @Override public void run() {
          Toast.makeText(MainActivity.this, "The update could not be downloaded: "
            + e.getMessage(), Toast.LENGTH_LONG).show();
        }});
      } finally {
        // The temporary APK is always removed, because the session holds its own copy.
        tmp.delete();
        // Cleared only after the worker ends, so a new install cannot start mid-download.
        installing = false;
      }
    }}, "masjid-tv-install").start();
  }

  // ── setup screen ────────────────────────────────────────────────────────

  private boolean adminOnTv; // the setup site currently shown is served BY this TV

  private void showSetup(boolean canCancel) {
    // No retry should reload while setup is shown.
    handler.removeCallbacks(retry);
    if (web != null) {
      root.removeView(web);
      // Removed from the layout first, then destroyed, and never used again.
      web.destroy();
      web = null;
    }
    root.removeAllViews();

    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setGravity(Gravity.CENTER_HORIZONTAL);
    card.setPadding(dp(36), dp(28), dp(36), dp(28));
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(0xFF101A33);
    bg.setCornerRadius(dp(18));
    card.setBackground(bg);

    TextView title = text("Masjid TV", 30, 0xFFFFFFFF);
    // An available update gets its own button, right under the title and focused first.
    Button updateButton = null;
    if (apkUpdate != null) {
      updateButton = new Button(this);
      updateButton.setText("Update the app to " + apkUpdate.apkName);
      updateButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) { updateApp(); }
      });
    }
    final boolean isLocal = local();
    TextView explain = text(isLocal && store != null
      ? phoneHelp()
      : "Everything stays on this TV: set the name, prayer times, announcements and donations from a "
        + "phone on the same Wi-Fi. No account or internet needed.", 16, 0xC8FFFFFF);
    explain.setPadding(0, dp(12), 0, dp(12));

    LinearLayout buttons = new LinearLayout(this);
    buttons.setGravity(Gravity.CENTER);
    Button local = new Button(this);
    local.setText(isLocal ? "Back to the screen" : "Use this TV only");
    local.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
      if (!isLocal) Analytics.track("setup.choose", "ok", Analytics.props("mode", "tv_only"));
      url = Prefs.LOCAL;
      Prefs.setScreenUrl(MainActivity.this, url);
      adminOnTv = false;
      connectPage = false;
      showScreen();
    }});
    buttons.addView(local);

    // Setup does not have to wait for a phone: the setup site ships with the app, so the TV can
    // serve it for itself and be configured with the remote.
    Button admin = new Button(this);
    admin.setText("Set up here with the remote");
    admin.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
      Analytics.track("setup.choose", "ok", Analytics.props("mode", "tv_only_remote"));
      url = Prefs.LOCAL;
      Prefs.setScreenUrl(MainActivity.this, url);
      adminOnTv = true;
      connectPage = false;
      showScreen();
    }});
    buttons.addView(admin);

    if (isLocal && store != null) {
      Button newPin = new Button(this);
      newPin.setText("New PIN");
      newPin.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
        // If the reset fails, the rebuilt card still shows the old PIN.
        try { store.resetPin(); } catch (IOException ignored) {}
        Analytics.track("pin.reset");
        showSetup(canCancel);
      }});
      buttons.addView(newPin);
    }

    // The TV can make its own network for a phone to join when there is no usable Wi-Fi.
    LinearLayout hotspotRow = new LinearLayout(this);
    hotspotRow.setGravity(Gravity.CENTER);
    if (isLocal && store != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Button hotspotBtn = new Button(this);
      hotspotBtn.setText(hotspot != null ? "Show the setup Wi-Fi" : "Make a setup Wi-Fi (no router needed)");
      hotspotBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
        startSetupWifi();
      }});
      hotspotRow.addView(hotspotBtn);
      if (hotspot != null) {
        Button off = new Button(this);
        off.setText("Turn it off");
        off.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
          stopSetupWifi();
          showSetup(canCancel);
        }});
        hotspotRow.addView(off);
      }
    }

    // Whether the TV itself answers at its phone address, before a phone is ever in the picture.
    TextView status = text("", 14, 0xC8FFFFFF);
    // The check runs on its own thread and fills the line in later.
    if (isLocal && store != null) checkReachable(status);

    TextView websiteTitle = text("Or show a masjid set up on the website", 20, 0xFFFFFFFF);
    websiteTitle.setPadding(0, dp(28), 0, 0);
    TextView websiteHint = text("Enter its screen code, for example masjid-an-noor, or the full screen "
      + "address. You’ll find it in the website’s admin under TV setup.", 16, 0xC8FFFFFF);
    websiteHint.setPadding(0, dp(8), 0, dp(12));

    final EditText input = new EditText(this);
    input.setSingleLine(true);
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    input.setImeOptions(EditorInfo.IME_ACTION_GO);
    input.setTextColor(0xFFFFFFFF);
    input.setHintTextColor(0x78FFFFFF);
    input.setHint("masjid-an-noor");
    input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
    // Prefills the current website address for editing.
    if (url != null && !isLocal) input.setText(url);

    final TextView error = text("", 15, 0xFFFFA08C);
    error.setPadding(0, dp(8), 0, 0);

    LinearLayout actions = new LinearLayout(this);
    actions.setGravity(Gravity.CENTER);
    actions.setPadding(0, dp(20), 0, 0);
    Button go = new Button(this);
    go.setText("Start");
    actions.addView(go);
    // Cancel is offered only from a website screen. In local mode the first button returns.
    if (canCancel && !isLocal) {
      Button cancel = new Button(this);
      cancel.setText("Cancel");
      cancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
        showScreen();
      }});
      actions.addView(cancel);
    }

    final Runnable submit = new Runnable() { @Override public void run() {
      // null means the text is neither a screen code nor a screen address.
      String u = Prefs.toScreenUrl(input.getText().toString());
      if (u == null) {
        Analytics.track("setup.choose", "fail_validation", Analytics.props("mode", "online"));
        error.setText("That isn’t a screen code or a screen address (https://…/tv/…).");
        return;
      }
      Analytics.track("setup.choose", "ok", Analytics.props("mode", "online"));
      url = u;
      Prefs.setScreenUrl(MainActivity.this, u);
      // The local server and the setup Wi-Fi are only stopped here, when a website screen is chosen.
      stopSetupWifi();
      stopServer(); // the local server is not needed for a website screen
      showScreen();
    }};
    go.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { submit.run(); }});
    input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      // Any editor action submits, including Enter from a remote's keyboard.
      @Override public boolean onEditorAction(TextView v, int id, KeyEvent e) { submit.run(); return true; }
    });

    card.addView(title);
    if (updateButton != null) card.addView(updateButton, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
    card.addView(explain);
    card.addView(buttons);
    card.addView(hotspotRow);
    card.addView(status);
    card.addView(websiteTitle);
    card.addView(websiteHint);
    card.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    card.addView(error);
    card.addView(actions);

    // The app version and page build, and whether the pages here are the ones bundled in this
    // APK or delivered since by over-the-air update.
    TextView version = text("App 1.10  ·  pages " + updates.activeBuild(bundledBuild())
      + (updates.activeDir() != null ? " (updated over the air)" : ""), 12, 0x82FFFFFF);
    version.setPadding(0, dp(14), 0, 0);
    card.addView(version);

    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(760), WRAP_CONTENT, Gravity.CENTER);
    root.setBackgroundColor(0xFF0A1430);
    root.addView(card, lp);
    // Focus the update button if there is one, else the address field when a website screen is
    // set, else the TV-only button.
    View focus = updateButton != null ? updateButton : isLocal || url == null ? local : input;
    focus.requestFocus();
  }

  private TextView text(String s, int sp, int color) {
    TextView t = new TextView(this);
    t.setText(s);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    t.setTextColor(color);
    t.setGravity(Gravity.CENTER);
    return t;
  }

  private int dp(int v) {
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
      getResources().getDisplayMetrics()));
  }

  // ── remote + navigation ─────────────────────────────────────────────────

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The Menu key opens setup from the screen: it is the one button every remote has.
    if (keyCode == KeyEvent.KEYCODE_MENU && web != null) { showSetup(true); return true; }
    return super.onKeyDown(keyCode, event);
  }

  @Override public void onBackPressed() {
    if (connectPage && web != null) {
      connectPage = false;
      adminOnTv = false;
      showScreen();           // back out of the connect page to the screen
    } else if (adminOnTv && web != null) {
      adminOnTv = false;
      connectPage = false;
      showScreen();           // back out of the on-TV setup site to the screen
    } else if (web != null) {
      // While the screen is on, the first press only warns; a second press within 2.5 s leaves.
      long now = System.currentTimeMillis();
      if (now - backPressedAt < 2500) {
        super.onBackPressed();
      } else {
        backPressedAt = now;
        Toast.makeText(this, "Press Back again to close the screen", Toast.LENGTH_SHORT).show();
      }
    } else if (url != null) {
      showScreen();
    } else {
      super.onBackPressed();
    }
  }

  // ── lifecycle ───────────────────────────────────────────────────────────

  @Override protected void onResume() {
    super.onResume();
    if (web != null) web.onResume();
    // Hide the bars again in case anything brought them back while we were away.
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
      | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
  }

  @Override protected void onPause() {
    // Pauses this WebView while the activity is hidden; onResume restarts it.
    if (web != null) web.onPause();
    super.onPause();
  }

  @Override protected void onDestroy() {
    // No queued retry, check or banner hide may run after destroy.
    handler.removeCallbacksAndMessages(null);
    if (web != null) web.destroy();
    stopSetupWifi();
    stopServer();
    super.onDestroy();
  }

  // ── web client ──────────────────────────────────────────────────────────

  private class ScreenClient extends WebViewClient {
    @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
      // Returning true stops the WebView loading the URL, and nothing else opens it.
      return !sameSite(r.getUrl()); // only the screen's own site loads here
    }

    @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
      return !sameSite(Uri.parse(url));
    }

    @Override public void onPageFinished(WebView v, String loaded) {
      Uri u = Uri.parse(loaded);
      // Online, if the page moved to another /tv/ page on its own site, remember that address.
      if (!local() && sameSite(u) && u.getPath() != null && u.getPath().startsWith("/tv/")
          && !loaded.equals(url)) {
        // Only /tv/ paths are saved. On an upright tablet pageUrl loads /p/<slug>/?display, which
        // must not replace the /tv/ address that the rewrite in pageUrl starts from. The equals
        // test keeps unchanged loads from rewriting the preference.
        url = loaded;
        Prefs.setScreenUrl(MainActivity.this, url);
      }
    }

    @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
      // Only a failed main page counts. A missing image or script leaves the screen as it is.
      if (r.isForMainFrame()) { loadFailed(e.getErrorCode()); failed(); }
    }

    @Override public void onReceivedError(WebView v, int code, String desc, String fail) {
      // This older callback only acts below API 23. Newer systems report through the request-based
      // overload above, so a failure is never counted or retried twice.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { loadFailed(code); failed(); }
    }

    @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detail) {
      // The renderer died (or was killed). Not fatal: replace the WebView and show the screen again.
      Analytics.track("app.crash", detail.didCrash() ? "error_renderer_crash" : "error_renderer_killed",
        Analytics.props("mode", local() ? "tv_only" : "online"));
      // The dead WebView must be dropped and destroyed, not reused.
      root.removeView(v);
      v.destroy();
      web = null;
      // Returning true tells the system the app has handled the loss; false would end the process.
      // The dead view is never used again, and a fresh one is built 2 s later.
      handler.postDelayed(new Runnable() { @Override public void run() { showScreen(); } }, 2000);
      return true;
    }
  }
}
