package app.dramevex.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.Locale;

// What a board remembers in shared preferences: which screen to open, and its device ID.
final class Prefs {
    private static final String FILE = "screen";
    private static final String KEY = "url";

    // Sentinel for the locally hosted screen; never a fetchable URL.
    static final String LOCAL = "local:";

    // The host this app used to point at. Screens saved on it are moved to the current host.
    static final String OLD_HOST = "old-screens.example";

    // The last saved screen, or null if none.
    static String screenUrl(Context c) {
        String url = store(c).getString(KEY, null);
        // Rewrites a screen saved on the old host and stores the result, so the migration happens
        // once.
        String moved = moved(url, "https://screens.example");
        if (moved != null && !moved.equals(url)) setScreenUrl(c, moved);
        return moved;
    }

    // The new address for a screen still saved on the old host, or the screen unchanged.
    static String moved(String url, String host) {
        String old = "https://" + OLD_HOST + "/";
        return url != null && url.startsWith(old) ? host + url.substring(old.length() - 1) : url;
    }

    static void setScreenUrl(Context c, String url) {
        store(c).edit().putString(KEY, url).apply();
    }

    // A random ID generated on this device and kept for life.
    static String deviceId(Context c) {
        String id = store(c).getString("device", null);
        // A stored value that is not 32 lowercase hex characters is replaced with a fresh ID.
        if (id != null && id.matches("[0-9a-f]{32}")) return id;
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        id = LocalStore.hex(bytes);
        store(c).edit().putString("device", id).apply();
        return id;
    }

    private static SharedPreferences store(Context c) {
        return c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    // Turn whatever was typed into a screen URL, or null if it does not look like one.
    //
    // Accepts a full https link whose path starts with "/tv/", or a bare public ID, with or without the
    // trailing slash. Anything else — a link to the admin, a made-up path — is rejected.
    static String toScreenUrl(String input) { return toScreenUrl(input, "https://screens.example"); }

    // As above, against an explicit host.
    static String toScreenUrl(String input, String host) {
        String raw = input == null ? "" : input.trim();
        if (raw.isEmpty()) return null;

        // A bare ID is 3–40 letters, digits or hyphens and is lowercased: "Main-Hall" becomes host
        // + "/tv/main-hall/". Input with dots or slashes falls through to URL parsing.
        if (raw.matches("[A-Za-z0-9-]{3,40}")) {
            return host + "/tv/" + raw.toLowerCase(Locale.ROOT) + "/";
        }

        String withScheme = raw;
        // Input typed without a scheme is treated as https.
        if (!withScheme.contains("://")) withScheme = "https://" + withScheme;

        URI uri;
        try { uri = new URI(withScheme); } catch (URISyntaxException e) { return null; }

        String path = uri.getPath();
        boolean ours = "https".equalsIgnoreCase(uri.getScheme())
                && uri.getHost() != null
                && path != null && path.startsWith("/tv/") && path.length() >= "/tv/".length() + 1;
        if (!ours) return null;

        // Make sure the path ends with "/" as a directory URL must, unless a query follows. The slash
        // goes at the end of the path, before any fragment.
        int fragment = withScheme.indexOf('#');
        int end = fragment < 0 ? withScheme.length() : fragment;
        return path.endsWith("/") || uri.getRawQuery() != null ? withScheme
                : withScheme.substring(0, end) + "/" + withScheme.substring(end);
    }

    private Prefs() {}
}
