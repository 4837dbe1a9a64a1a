package app.dramevex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

// The system installer's answer for the session that MainActivity.updateApp commits.
public class InstallReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      // The installer wants the person to confirm: show its own screen.
      Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      if (confirm != null) context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      return;
    }
    // The receiver may run in a fresh process, before MainActivity has set up the queue.
    Analytics.init(context.getFilesDir());
    if (status == PackageInstaller.STATUS_SUCCESS) {
      Analytics.track("app.update", "ok", Analytics.props("what", "app"));
      return;
    }
    String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
    Analytics.track("app.update", "error_install", Analytics.props("what", "app", "status", status));
    Toast.makeText(context, "The update could not be installed: "
      + (message != null ? message : "code " + status), Toast.LENGTH_LONG).show();
  }
}
