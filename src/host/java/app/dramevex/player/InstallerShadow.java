package app.dramevex.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's package installer, for the start and the tests: a committed session keeps
 * where its result goes, and the system's answer is sent there later (the user confirming or not), with
 * its status as the real installer sends it. Robolectric's own session reports success at once, with no
 * status at all.
 */
@Implements(PackageInstaller.Session.class)
public class InstallerShadow extends ShadowPackageInstaller.ShadowSession {
  IntentSender statusReceiver;

  @Implementation @Override protected void commit(IntentSender receiver) {
    statusReceiver = receiver;
  }

  /** Where each committed session's result goes, by session id. */
  static Map<Integer, IntentSender> committed() {
    PackageInstaller pi = RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
    Map<Integer, PackageInstaller.Session> sessions = ReflectionHelpers.getField(shadowOf(pi), "sessions");
    Map<Integer, IntentSender> out = new LinkedHashMap<>();
    for (Map.Entry<Integer, PackageInstaller.Session> e : sessions.entrySet()) {
      IntentSender receiver = ((InstallerShadow) Shadow.extract(e.getValue())).statusReceiver;
      if (receiver != null) out.put(e.getKey(), receiver);
    }
    return out;
  }
}
