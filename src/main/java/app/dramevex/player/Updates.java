/*
 * Decides, from the release description that parse turns into an Info, whether a newer web build
 * or app package is wanted, and installs web builds under the given folder. installWeb streams the
 * zip to download.zip through download, which enforces size and SHA-256, extracts into a
 * `<build>.tmp` staging folder, checks for the required pages, renames it into place, writes
 * current.properties naming the build and the running app version, then deletes every other
 * release folder. activeDir reads that marker and ignores it once the app version code changes, so
 * the web server then falls back to the assets shipped with the app. For app packages the code
 * here only decides, and sha256(File) hashes a file.
 */
package app.dramevex.player;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// Keeps a board current on its own: decides whether a published web release or app version is wanted,
// and installs web releases after checking their size and checksum.
final class Updates {
    /**
     * 100 MiB cap for app packages.
     */
    static final long MAX_APK = 100L << 20;
    /**
     * 30 MiB cap on a web zip; four times this (120 MiB) also caps its unpacked size.
     */
    static final long MAX_WEB = 30L << 20;

    private final File dir;
    /**
     * Version code of the running app, compared with the marker and with published limits.
     */
    private final int appCode;

    Updates(File dir, int appCode) {
        this.dir = dir;
        this.appCode = appCode;
    }

    // Where the web server should read TV assets: the downloaded release if it was installed by the app
    // version running today, otherwise null.
    synchronized File activeDir() {
        Properties p = current();
        // The marker's app code must equal this one exactly, so a release installed under another
        // app version is not served.
        if (p == null || !String.valueOf(appCode).equals(p.getProperty("app"))) return null;
        String build = p.getProperty("build", "");
        // safeName maps the build to the same folder name installWeb used.
        File d = new File(dir, safeName(build));
        // The folder counts as active only if its TV page exists.
        return !build.isEmpty() && new File(d, "tv/index.html").isFile() ? d : null;
    }

    synchronized String activeBuild(String asShipped) {
        // Falls back to the shipped build name when no downloaded release is active.
        return activeDir() != null ? current().getProperty("build") : asShipped;
    }

    boolean wantsWeb(Info target, String asShipped) {
        // Every field must be present, the app must meet webMinApp (0 when not sent) and the build
        // must differ from the one serving; with appCode 12 and webMinApp 14 the answer is false.
        return target.webBuild != null && !target.webBuild.isEmpty()
                && target.webUrl != null && target.webSha != null
                && appCode >= target.webMinApp
                && !target.webBuild.equals(activeBuild(asShipped));
    }

    boolean wantsApk(Info target) {
        // Only a strictly higher version code is wanted; an apkCode of 0 from a missing section
        // never is.
        return target.apkCode > appCode && target.apkUrl != null && target.apkSha != null;
    }

    // Unpack a vetted release. The release is extracted beside the old one and only swapped in once its
    // pages are known to be there.
    synchronized void installWeb(InputStream raw, Info target) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        File zip = new File(dir, "download.zip");
        try {
            // Size and checksum are verified before anything is extracted.
            download(raw, zip, target.webSize, target.webSha, MAX_WEB);
            String build = safeName(target.webBuild);
            File staging = new File(dir, build + ".tmp");
            // Clears staging left by an earlier failed attempt.
            deleteTree(staging);
            unzip(zip, staging);
            for (String page : new String[] {"tv/index.html", "admin/index.html", "build.json"}) {
                if (!new File(staging, page).isFile()) {
                    deleteTree(staging);
                    throw new IOException("Update is missing " + page);
                }
            }
            File live = new File(dir, build);
            // Removing the live folder first lets the same build be installed again over itself.
            deleteTree(live);
            if (!staging.renameTo(live)) {
                deleteTree(staging);
                throw new IOException("Cannot move the update into place");
            }
            // The marker is written only after the folder is in place, so it never names an
            // unmoved build.
            Properties marker = new Properties();
            marker.setProperty("build", target.webBuild);
            marker.setProperty("app", String.valueOf(appCode));
            File markerFile = new File(dir, "current.properties");
            File markerTmp = new File(dir, "current.properties.tmp");
            OutputStream out = new FileOutputStream(markerTmp);
            try { marker.store(out, null); } finally { out.close(); }
            // Same write-then-rename as the settings store, with a delete and one retry if the
            // rename fails.
            if (!markerTmp.renameTo(markerFile)) {
                markerFile.delete();
                if (!markerTmp.renameTo(markerFile)) throw new IOException("Cannot save the update");
            }
            // Remove every other release.
            File[] old = dir.listFiles();
            // Deletes every other directory, including staging folders from other builds.
            if (old != null) for (File f : old) {
                if (f.isDirectory() && !f.getName().equals(build)) deleteTree(f);
            }
        } finally {
            // The zip is removed on success and failure alike.
            zip.delete();
        }
    }

    // Copy into a file, hashing as it arrives; the file is kept only if its size and SHA-256 match.
    static void download(InputStream raw, File into, long size, String sha, long limit) throws IOException {
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException e) { throw new IOException(e); }
        long total = 0;
        DigestInputStream in = new DigestInputStream(new BufferedInputStream(raw), digest);
        OutputStream out = new FileOutputStream(into);
        try {
            byte[] buf = new byte[64 << 10];
            for (int n; (n = in.read(buf)) > 0; ) {
                total += n;
                // A size of 0 means unknown, so only the limit applies; with size 1000, reading
                // byte 1001 throws.
                if (total > limit || size > 0 && total > size) throw new IOException("Download is larger than expected");
                out.write(buf, 0, n);
            }
        } finally {
            out.close();
        }
        if (size > 0 && total != size) { into.delete(); throw new IOException("Download is incomplete"); }
        // Compared ignoring case, since hex() gives lowercase and the published value may not.
        if (!LocalStore.hex(digest.digest()).equalsIgnoreCase(sha)) { into.delete(); throw new IOException("Download does not match its checksum"); }
    }

    static String sha256(File file) throws IOException {
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException e) { throw new IOException(e); }
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[64 << 10];
            for (int n; (n = in.read(buf)) > 0; ) digest.update(buf, 0, n);
        } finally {
            in.close();
        }
        return LocalStore.hex(digest.digest());
    }

    // Extract a zip, refusing anything that escapes the destination ("zip slip") and anything too large to
    // be a web build.
    private static void unzip(File zip, File dest) throws IOException {
        // The trailing separator stops a sibling such as "/d/rel.tmp2" from passing as inside
        // "/d/rel.tmp".
        String root = dest.getCanonicalPath() + File.separator;
        long unpacked = 0;
        ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
        try {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                File out = new File(dest, e.getName());
                // An entry like "../current.properties" resolves outside the destination and
                // aborts the whole extraction.
                if (!out.getCanonicalPath().startsWith(root)) throw new IOException("Bad name in update: " + e.getName());
                if (e.isDirectory()) { out.mkdirs(); continue; }
                File parent = out.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create " + parent);
                OutputStream w = new FileOutputStream(out);
                try {
                    byte[] buf = new byte[64 << 10];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        unpacked += n;
                        // The total spans all entries, not one, and is capped at 4 × 30 MiB.
                        if (unpacked > MAX_WEB * 4) throw new IOException("Update unpacks too large");
                        w.write(buf, 0, n);
                    }
                } finally {
                    w.close();
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Returns null when the marker is missing or unreadable, which activeDir treats as no active
     * release.
     */
    private Properties current() {
        File f = new File(dir, "current.properties");
        if (!f.isFile()) return null;
        Properties p = new Properties();
        try {
            InputStream in = new FileInputStream(f);
            try { p.load(in); } finally { in.close(); }
        } catch (IOException e) {
            return null;
        }
        return p;
    }

    /**
     * Replaces each disallowed character, e.g. "v1 beta" becomes "v1_beta".
     */
    private static String safeName(String s) { return s.replaceAll("[^A-Za-z0-9._-]", "_"); }

    static void deleteTree(File f) {
        File[] kids = f.listFiles();
        // Depth first; for a plain file listFiles returns null, so it is simply deleted, and
        // failed deletes are ignored.
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    // The versions the backend is currently publishing; fields that were not sent stay zero/null.
    static final class Info {
        String webBuild, webUrl, webSha;
        long webSize;
        int webMinApp;
        int apkCode;
        String apkName, apkUrl, apkSha;
        long apkSize;
    }

    /**
     * A missing or non-object "web" or "apk" section leaves its fields at null or 0.
     */
    static Info parse(String json) {
        Map<String, Object> doc = Json.parseObject(json);
        Info info = new Info();
        Object web = doc.get("web"), apk = doc.get("apk");
        if (web instanceof Map) {
            Map<?, ?> w = (Map<?, ?>) web;
            info.webBuild = str(w.get("build"));
            info.webUrl = str(w.get("url"));
            info.webSha = str(w.get("sha256"));
            info.webSize = num(w.get("size"));
            // longValue drops any fraction before the cast to int.
            info.webMinApp = (int) num(w.get("minApp"));
        }
        if (apk instanceof Map) {
            Map<?, ?> a = (Map<?, ?>) apk;
            info.apkCode = (int) num(a.get("versionCode"));
            info.apkName = str(a.get("versionName"));
            info.apkUrl = str(a.get("url"));
            info.apkSha = str(a.get("sha256"));
            info.apkSize = num(a.get("size"));
        }
        return info;
    }

    /**
     * A value of any other JSON type becomes null, which the want checks treat as not published.
     */
    private static String str(Object v) { return v instanceof String ? (String) v : null; }
    private static long num(Object v) { return v instanceof Number ? ((Number) v).longValue() : 0; }
}
