package app.dramevex.player;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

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
}
