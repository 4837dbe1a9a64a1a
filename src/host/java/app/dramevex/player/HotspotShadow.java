package app.dramevex.player;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Stand-in for the device's Wi-Fi hotspot, for the start and the tests: Robolectric's WifiManager
 * has no local-only hotspot. A start answers on the given handler with onStarted and a reservation
 * whose configuration carries a network name and passphrase made up for that start; closing the
 * reservation ends it. A test sets failWith to make the next starts fail with that reason.
 */
@Implements(WifiManager.class)
public class HotspotShadow extends ShadowWifiManager {
  private static final SecureRandom RANDOM = new SecureRandom();
  static volatile Integer failWith;
  static volatile boolean on;

  @RealObject private WifiManager wifi;

  @Implementation protected void startLocalOnlyHotspot(final WifiManager.LocalOnlyHotspotCallback callback,
      Handler handler) {
    Handler h = handler != null ? handler : new Handler(Looper.getMainLooper());
    final Integer reason = failWith;
    if (reason != null) {
      h.post(() -> callback.onFailed(reason));
      return;
    }
    StringBuilder pass = new StringBuilder();
    for (int i = 0; i < 12; i++) pass.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(RANDOM.nextInt(32)));
    SoftApConfiguration config = new SoftApConfiguration.Builder()
      .setSsid(String.format("AndroidShare_%04d", RANDOM.nextInt(10000)))
      .setPassphrase(pass.toString(), SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
      .build();
    final WifiManager.LocalOnlyHotspotReservation reservation = wifi.new LocalOnlyHotspotReservation(config);
    on = true;
    h.post(() -> callback.onStarted(reservation));
  }

  /** What the reservation's close calls. */
  @Implementation protected void stopLocalOnlyHotspot() {
    on = false;
  }
}
