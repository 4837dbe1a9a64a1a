/*
 * Runs MainActivity under Robolectric as the one JUnit test of this class, started from main, and
 * lets a person drive it from a terminal. A daemon thread queues standard-input lines while the
 * main loop polls that queue, advances the main looper by the real time that passed, acts on a
 * line, plays the system's side for started activities and installer sessions, reports toasts, and
 * reprints the screen when its text changes. The loop state lives in the fields: the controller
 * and activity, whether the app is closed, at most one pending system question with its two
 * answers, and the installer sessions already asked about. open must run before act or screen, and
 * an answer only runs through act after ask has set a question.
 */
package app.dramevex.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: this machine as the TV. Robolectric runs MainActivity as a TV box (landscape, leanback)
 * or, with -Dtablet, as a tablet held upright; its shadows stand in for the device. This class does
 * the host's part only: it prints what the screen shows and takes the remote from standard input,
 * keeping the main looper's clock in step with real time between lines.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {InstallerShadow.class, HotspotShadow.class})
public class Host {
  // JUnitCore runs this class under the Robolectric runner, so the sandbox exists before run
  // starts; each failure's trace goes to standard error and the exit code is 0 on success, else 1.
  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(Host.class);
    for (Failure f : result.getFailures()) System.err.println(f.getTrace());
    // Robolectric's threads are not daemons.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  // The app has closed and the TV's home screen shows; open starts it again on the same device.
  private boolean closed;
  // True while the qualifiers are portrait; it starts from the tablet property and only turn flips
  // it.
  private boolean upright;
  // How many toasts have already been printed, compared with Robolectric's running count on each
  // pass.
  private int toastsSeen;
  // A system screen waiting for the user's answer: what it asks, and what allow and deny do.
  private String question;
  private Runnable allow, deny;
  // Ids of committed sessions already sent their pending-user-action answer; add returns false for
  // a known id, so each session is asked to confirm at most once over all loop passes.
  private final java.util.Set<Integer> sessionsAnswered = new java.util.HashSet<>();

  @Test public void run() throws Exception {
    // The device's clock tells the real time, as a TV's does.
    android.os.SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
    // Only the presence of the property counts, so -Dtablet with any value, empty included,
    // selects the tablet.
    upright = System.getProperty("tablet") != null;
    RuntimeEnvironment.setQualifiers(upright ? "port" : "land");
    Application app = RuntimeEnvironment.getApplication();
    // Only the TV mode gets leanback, and act's turn reads this same feature to refuse a rotation.
    if (!upright) shadowOf(app.getPackageManager()).setSystemFeature("android.software.leanback", true);
    open();

    final LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
    // Lines are trimmed before queueing; when input ends or reading fails, quit is queued so the
    // loop still ends.
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
        for (String line; (line = in.readLine()) != null; ) input.put(line.trim());
      } catch (Exception ignored) {}
      input.add("quit");
    }, "host-stdin");
    // A daemon, so a readLine still blocked at exit does not keep the JVM alive.
    reader.setDaemon(true);
    reader.start();

    System.out.println("Masjid TV is running. Type a button's label, menu, back, type TEXT, turn, allow, deny, open or quit.");
    String shown = "";
    long clock = System.nanoTime();
    for (;;) {
      // The 100 ms timeout keeps the clock moving with no input: if 250 ms pass between two polls,
      // idleFor runs every task due within those 250 ms.
      String line = input.poll(100, TimeUnit.MILLISECONDS);
      long now = System.nanoTime();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
      clock = now;
      if (line != null && !line.isEmpty()) {
        if (line.equals("quit")) break;
        if (!closed) act(line);
        else if (line.equals("open")) open();
        else System.out.println("(Masjid TV is closed: open starts it again)");
        // Runs what the command posted for now, and clearing shown forces a reprint even when the
        // screen text is unchanged.
        ShadowLooper.idleMainLooper();
        shown = "";
      }
      if (!closed) systemScreens();
      printToasts();
      if (!closed && activity.isFinishing()) {
        // The system takes a finishing activity through the rest of its life.
        controller.pause().stop().destroy();
        closed = true;
        // A reopened app starts with no pending question, so allow or deny then falls through to a
        // button lookup.
        question = null;
        System.out.println("\nMasjid TV has closed: the TV's home screen shows. Type open to start it again.");
      }
      // A closed app shows an empty screen, and a screen is printed only when its text differs
      // from the last one printed.
      String screen = closed ? "" : screen();
      if (!screen.equals(shown)) {
        System.out.println(screen);
        shown = screen;
      }
    }
    // On quit while open, the activity is taken through the rest of its life.
    if (!closed) controller.pause().stop().destroy();
  }

  /** Launches MainActivity, as the TV's home screen does, on the device as it was left. */
  private void open() {
    // setup takes a new activity through create, start and resume; each open builds a new
    // controller and activity.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    closed = false;
  }

  // The order matters: allow and deny are answers only while a question is pending, and otherwise
  // fall through to a button with that label; the question is cleared before the answer runs, so
  // an answer that asks again keeps its new question.
  private void act(String line) {
    if ((line.equals("allow") || line.equals("deny")) && question != null) {
      Runnable answer = line.equals("allow") ? allow : deny;
      question = null;
      answer.run();
    } else if (line.equals("menu")) {
      key(KeyEvent.KEYCODE_MENU);
    } else if (line.equals("back")) {
      key(KeyEvent.KEYCODE_BACK);
    } else if (line.startsWith("type ")) {
      // The first shown EditText met depth-first, with substring(5) dropping the five characters
      // of the command word and its space, then IME_ACTION_GO, as pressing enter would.
      EditText field = find(EditText.class, null);
      if (field == null) { System.out.println("(no field on this screen)"); return; }
      field.setText(line.substring(5));
      field.onEditorAction(EditorInfo.IME_ACTION_GO);
    } else if (line.equals("turn")) {
      // Only a device without leanback rotates; configurationChange hands the new qualifiers to
      // the activity.
      if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
        upright = !upright;
        RuntimeEnvironment.setQualifiers(upright ? "port" : "land");
        controller.configurationChange();
      } else {
        System.out.println("(a TV does not turn)");
      }
    } else {
      Button b = find(Button.class, line);
      if (b == null) System.out.println("(no button \u201c" + line + "\u201d on this screen)");
      else b.performClick();
    }
  }

  // A press sends both halves, down then up, as a remote does.
  private void key(int code) {
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
  }

  private <T extends View> T find(Class<T> type, String label) {
    return find(activity.getWindow().getDecorView(), type, label);
  }

  // Depth-first and pre-order, returning the first view of the type that is shown (itself and all
  // its ancestors visible) and, when label is not null, whose text equals it ignoring case; a
  // label is only given with Button, which is a TextView, so the cast holds.
  private static <T extends View> T find(View v, Class<T> type, String label) {
    if (type.isInstance(v) && v.isShown()
        && (label == null || ((TextView) v).getText().toString().equalsIgnoreCase(label))) {
      return type.cast(v);
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        T found = find(g.getChildAt(i), type, label);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** Asks the user what a system screen would. */
  private void ask(String what, Runnable yes, Runnable no) {
    // Only one question is held, so a second ask before an answer replaces the first along with
    // its answers.
    question = what;
    allow = yes;
    deny = no;
    System.out.println("  system: " + what + " (allow / deny)");
  }

  /** The system's side: the screens the app opens, and the package installer's answers. */
  private void systemScreens() {
    final Application app = RuntimeEnvironment.getApplication();
    // Drains every activity the app started since the last pass; actions other than these three
    // are passed over.
    for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
      if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(i.getAction())) {
        ask("\u201cInstall unknown apps\u201d: allow Masjid TV to install apps?",
          () -> shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true), () -> {});
      } else if (CONFIRM_INSTALL.equals(i.getAction())) {
        // -1 when the intent carries no session id.
        final int id = i.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        ask("The package installer: install this update of Masjid TV?",
          () -> installed(id, PackageInstaller.STATUS_SUCCESS, "INSTALL_SUCCEEDED"),
          () -> installed(id, PackageInstaller.STATUS_FAILURE_ABORTED, "INSTALL_FAILED_ABORTED: User rejected"));
      } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) {
        // The permission dialog answers through the activity's result, as the system's does.
        final Intent request = i;
        final String[] perms = i.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        ask("Allow Masjid TV to use " + String.join(", ", perms) + "?",
          () -> { shadowOf(app).grantPermissions(perms); permissionsAnswered(request, perms, PackageManager.PERMISSION_GRANTED); },
          () -> permissionsAnswered(request, perms, PackageManager.PERMISSION_DENIED));
      }
    }
    // A committed session first asks the user to confirm, as the system installer does.
    for (int session : InstallerShadow.committed().keySet()) {
      // Runs on every pass, so a session committed at any time gets its answer on the next pass
      // after its commit.
      if (sessionsAnswered.add(session)) installed(session, PackageInstaller.STATUS_PENDING_USER_ACTION, null);
    }
  }

  // Every permission gets the same result, so denying two gives the activity [DENIED, DENIED]
  // against their two names.
  private void permissionsAnswered(Intent request, String[] perms, int result) {
    int[] results = new int[perms.length];
    java.util.Arrays.fill(results, result);
    shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, new Intent()
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
  }

  private static final String CONFIRM_INSTALL = "android.content.pm.action.CONFIRM_INSTALL";

  /** The installer's result for a session, sent where the app asked. */
  private void installed(int session, int status, String message) {
    // The chain of an update: a new committed session gets PENDING_USER_ACTION with the confirm
    // intent attached, InstallReceiver starts that intent, the next systemScreens pass sees
    // CONFIRM_INSTALL and asks, and allow or deny calls this again with the final status.
    Intent result = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
      .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      result.putExtra(Intent.EXTRA_INTENT, new Intent(CONFIRM_INSTALL).putExtra(PackageInstaller.EXTRA_SESSION_ID, session));
    }
    try {
      // committed only holds sessions with a receiver, and the id comes from that same map or from
      // the confirm intent built above.
      InstallerShadow.committed().get(session).sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null);
    } catch (IntentSender.SendIntentException e) {
      System.out.println("(the installer's answer could not be sent: " + e + ")");
    }
  }

  /** What the screen shows, one line a view. */
  private String screen() {
    StringBuilder out = new StringBuilder("\n== screen ==\n");
    describe(activity.getWindow().getDecorView(), out);
    return out.toString();
  }

  // An INVISIBLE or GONE view hides its whole subtree; EditText and Button are checked before
  // TextView because both extend it, and a TextView with no text adds no line.
  private static void describe(View v, StringBuilder out) {
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof WebView) {
      out.append("  WebView: ").append(shadowOf((WebView) v).getLastLoadedUrl()).append('\n');
    } else if (v instanceof EditText) {
      EditText e = (EditText) v;
      // An empty field shows its hint in parentheses.
      out.append("  field: ").append(e.getText().length() > 0 ? e.getText() : "(" + e.getHint() + ")").append('\n');
    } else if (v instanceof Button) {
      out.append("  [").append(((Button) v).getText()).append("]\n");
    } else if (v instanceof TextView) {
      CharSequence t = ((TextView) v).getText();
      if (t.length() > 0) out.append("  ").append(t).append('\n');
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) describe(g.getChildAt(i), out);
    }
  }

  private void printToasts() {
    int count = ShadowToast.shownToastCount();
    // Only the latest toast's text is printed, so if the count goes from 3 to 5 between passes,
    // one line is printed, for the fifth.
    if (count > toastsSeen) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
    toastsSeen = count;
  }
}
