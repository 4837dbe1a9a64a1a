/*
 * Keeps a board's settings JSON, a state file holding the admin PIN, a settings version counter,
 * the last save time and the session hashes, and the uploaded images, all under one folder. The
 * constructor loads state.properties into the in-memory `state`, and every change to it is written
 * back through saveState and writeAtomic. Each upload is a data file named by a 32-hex-digit ID
 * plus a sibling `<id>.properties` holding its metadata, and listings are rebuilt from disk on
 * each call. Most instance methods synchronize on the store, so settings, sessions and files
 * change one call at a time.
 */
package app.dramevex.player;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

// The little database of a locally-run board: the saved screen settings, uploaded images and the admin
// PIN, kept under the given folder as plain properties and data files.
final class LocalStore {
    static final long QUOTA = 40L * 1024 * 1024; // 40 MB
    /**
     * Cap on remembered session hashes; createSession drops the oldest beyond it, so a 21st login
     * forgets the earliest browser.
     */
    static final int MAX_SESSIONS = 20;
    static final Charset UTF8 = Charset.forName("UTF-8");
    // A raw byte per character.
    static final Charset ISO = Charset.forName("ISO-8859-1");
    /**
     * One shared generator for PINs, session tokens and file IDs.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final File dir;
    private final File filesDir;
    private final String defaultTimezone;
    /**
     * In-memory copy of state.properties with the keys pin, version, updatedAt and sessions; edits
     * reach disk only through saveState.
     */
    private final Properties state = new Properties();

    LocalStore(File dir, String defaultTimezone) throws IOException {
        this.dir = dir;
        filesDir = new File(dir, "files");
        this.defaultTimezone = defaultTimezone;
        // Checking isDirectory first keeps an existing folder from counting as an error, since
        // mkdirs returns false when nothing was created.
        if (!filesDir.isDirectory() && !filesDir.mkdirs()) throw new IOException("Cannot create " + filesDir);
        File stateFile = new File(dir, "state.properties");
        if (stateFile.exists()) {
            InputStream in = new FileInputStream(stateFile);
            try { state.load(in); } finally { in.close(); }
        }
        // On first run a PIN is generated and saved at once, so the same PIN survives a restart.
        if (state.getProperty("pin") == null) {
            state.setProperty("pin", newPin());
            saveState();
        }
    }

    // ---- Settings ------------------------------------------------------------------------------------

    synchronized String settingsJson() {
        File file = new File(dir, "settings.json");
        try {
            // Stored text is returned as is, without parsing; a missing or unreadable file falls
            // through to the defaults below.
            if (file.exists()) return new String(read(file), UTF8);
        } catch (IOException ignored) {
            // Fall through to defaults.
        }
        // A LinkedHashMap keeps "name" ahead of "timezone" in the written JSON.
        Map<String, Object> blank = new LinkedHashMap<String, Object>();
        blank.put("name", "");
        blank.put("timezone", defaultTimezone);
        return Json.write(blank);
    }

    synchronized void saveSettings(String json) throws IOException {
        writeAtomic(new File(dir, "settings.json"), json.getBytes(UTF8));
        // The counter rises by one per save, e.g. 4 becomes 5; the settings file is written before
        // the state, so a failed state write leaves new settings with the old version.
        state.setProperty("version", String.valueOf(version() + 1));
        state.setProperty("updatedAt", String.valueOf(System.currentTimeMillis()));
        saveState();
    }

    synchronized long version() {
        // A missing or unparsable value reads as 0, so the first save records version 1.
        try { return Long.parseLong(state.getProperty("version", "0")); } catch (NumberFormatException e) { return 0; }
    }

    synchronized long updatedAt() {
        try { return Long.parseLong(state.getProperty("updatedAt", "0")); } catch (NumberFormatException e) { return 0; }
    }

    // A board is configured once its settings include a lat/lng.
    synchronized boolean hasLocation() {
        try {
            // Stored settings that fail to parse land in the catch below and count as not
            // configured.
            Map<String, Object> s = Json.parseObject(settingsJson());
            // Both values must be JSON numbers; absent keys yield null and fail the instanceof
            // test.
            return s.get("lat") instanceof Number && s.get("lng") instanceof Number;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    // ---- PIN and sessions ----------------------------------------------------------------------------

    synchronized String pin() { return state.getProperty("pin"); }

    synchronized void resetPin() throws IOException {
        state.setProperty("pin", newPin());
        // A new PIN removes every stored session, so each browser must log in again.
        state.remove("sessions"); // a new PIN invalidates every remembered browser
        saveState();
    }

    synchronized String createSession() throws IOException {
        // 32 random bytes give a 64-hex-digit token; only its SHA-256 is kept, so the state file
        // holds no usable token.
        byte[] raw = new byte[32];
        RANDOM.nextBytes(raw);
        String token = hex(raw);
        List<String> hashes = sessions();
        // The newest hash goes to the front, so trimming from the end below always drops the
        // oldest.
        hashes.add(0, sha256(token));
        while (hashes.size() > MAX_SESSIONS) hashes.remove(hashes.size() - 1);
        // Hex hashes contain no commas, so the comma-joined list splits back exactly in
        // sessions().
        state.setProperty("sessions", join(hashes));
        saveState();
        return token;
    }

    synchronized boolean validSession(String token) {
        // The length test matches the 64 hex digits createSession issues and turns away other
        // strings before hashing.
        return token != null && token.length() == 64 && sessions().contains(sha256(token));
    }

    synchronized void endSession(String token) throws IOException {
        if (token == null) return;
        List<String> hashes = sessions();
        // An unknown token removes nothing and causes no write.
        if (hashes.remove(sha256(token))) {
            state.setProperty("sessions", join(hashes));
            saveState();
        }
    }

    private List<String> sessions() {
        String stored = state.getProperty("sessions", "");
        List<String> out = new ArrayList<String>();
        // Splitting an empty string would yield one empty entry, hence the guard.
        if (!stored.isEmpty()) out.addAll(Arrays.asList(stored.split(",")));
        return out;
    }

    private static String newPin() {
        // Zero-padded to six digits over 000000–999999, e.g. 42 becomes "000042".
        return String.format("%06d", RANDOM.nextInt(1000000));
    }

    // ---- Files ---------------------------------------------------------------------------------------

    static boolean isFileId(String id) { return id != null && id.matches("[0-9a-f]{32}"); }

    // Every stored image, oldest first.
    synchronized List<StoredFile> files() {
        List<StoredFile> out = new ArrayList<StoredFile>();
        // listFiles returns null if the folder is missing or unreadable, giving an empty list.
        File[] listing = filesDir.listFiles();
        if (listing == null) return out;
        for (File meta : listing) {
            String name = meta.getName();
            if (!name.endsWith(".properties")) continue;
            String id = name.substring(0, name.length() - ".properties".length());
            // Metadata is listed only under a well-formed ID and only while its data file still
            // exists.
            if (!isFileId(id) || !new File(filesDir, id).exists()) continue;
            Properties info = new Properties();
            try {
                InputStream in = new FileInputStream(meta);
                try { info.load(in); } finally { in.close(); }
            } catch (IOException e) {
                // Unreadable metadata is skipped rather than failing the whole listing.
                continue;
            }
            // Size comes from the data file itself; a missing or malformed createdAt becomes 0.
            out.add(new StoredFile(id, info.getProperty("kind", ""), info.getProperty("name", ""),
                    info.getProperty("type", ""), new File(filesDir, id).length(),
                    parseLong(info.getProperty("createdAt"))));
        }
        Collections.sort(out, new Comparator<StoredFile>() {
            @Override
            public int compare(StoredFile a, StoredFile b) {
                // Earlier createdAt sorts first; equal times fall back to the ID so the order
                // stays stable.
                if (a.createdAt != b.createdAt) return a.createdAt < b.createdAt ? -1 : 1;
                return a.id.compareTo(b.id);
            }
        });
        return out;
    }

    synchronized StoredFile file(String id) {
        if (!isFileId(id)) return null;
        // Linear scan over a fresh disk listing, so each lookup rereads all metadata.
        for (StoredFile f : files()) if (f.id.equals(id)) return f;
        return null;
    }

    synchronized long usage() {
        long total = 0;
        // Counts data files only, not their metadata files.
        for (StoredFile f : files()) total += f.size;
        return total;
    }

    synchronized StoredFile addFile(String kind, String name, String type, byte[] data) throws IOException {
        byte[] randomBytes = new byte[16];
        RANDOM.nextBytes(randomBytes);
        // 16 random bytes give a 32-hex-digit ID that isFileId accepts.
        String id = hex(randomBytes);
        // Data is written before metadata; until the metadata lands, files() does not list this
        // upload.
        writeAtomic(new File(filesDir, id), data);
        Properties info = new Properties();
        info.setProperty("kind", kind);
        info.setProperty("name", name);
        info.setProperty("type", type);
        info.setProperty("createdAt", String.valueOf(System.currentTimeMillis()));
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        info.store(text, null);
        writeAtomic(new File(filesDir, id + ".properties"), text.toByteArray());
        // Re-reads the entry from disk, so the returned size is the stored length.
        return file(id);
    }

    /**
     * Builds the path only, checking neither the ID format nor that the file exists.
     */
    File fileData(String id) { return new File(filesDir, id); }

    // Remove a file and clear any settings that still point at it.
    synchronized boolean deleteFile(String id) throws IOException {
        // A malformed or unknown ID returns false before anything is deleted.
        if (file(id) == null) return false;
        new File(filesDir, id + ".properties").delete();
        new File(filesDir, id).delete();
        String json = settingsJson();
        // Any quoted string exactly equal to the ID becomes "", e.g. "image":"<id>" turns into
        // "image":""; saving, and so the version bump, happens only if text changed.
        String cleared = json.replace("\"" + id + "\"", "\"\"");
        if (!cleared.equals(json)) saveSettings(cleared);
        return true;
    }

    // ---- Helpers -------------------------------------------------------------------------------------

    private void saveState() throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Properties.store writes ISO-8859-1 with escapes, so the bytes need no charset choice
        // here.
        state.store(text, null);
        writeAtomic(new File(dir, "state.properties"), text.toByteArray());
    }

    // Write to a temporary file and rename over the target, so a crash mid-write never leaves half a file.
    private static void writeAtomic(File target, byte[] data) throws IOException {
        // The temporary file sits beside the target, so the rename stays within one folder.
        File tmp = new File(target.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        // Syncing pushes the bytes to storage before the rename makes them visible.
        try { out.write(data); out.flush(); out.getFD().sync(); } finally { out.close(); }
        // A rename onto an existing file can fail on some platforms, so the target is deleted and
        // the rename retried once.
        if (!tmp.renameTo(target)) {
            target.delete();
            if (!tmp.renameTo(target)) throw new IOException("Cannot write " + target);
        }
    }

    static byte[] read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        // Long.MAX_VALUE means no size limit for local files.
        try { return readAll(in, Long.MAX_VALUE); } finally { in.close(); }
    }

    // Read a stream to its end, refusing anything over the limit rather than filling the device.
    static byte[] readAll(InputStream in, long limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 << 10];
        long total = 0;
        for (int n; (n = in.read(buffer)) > 0; ) {
            total += n;
            // The limit is checked before buffering; with limit 10, chunks of 8 then 5 reach 13
            // and throw.
            if (total > limit) throw new IOException("Too large");
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static long parseLong(String s) {
        if (s == null) return 0;
        try { return Long.parseLong(s); } catch (NumberFormatException e) { return 0; }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Masking turns signed bytes into 0–255, so byte -1 prints as "ff"; each byte gives two
        // lowercase digits.
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static String sha256(String s) {
        try {
            // The token is hashed as UTF-8 and comes back as 64 lowercase hex digits.
            return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF8)));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-256, so this path should not be reached.
            throw new IllegalStateException(e);
        }
    }

    private static String join(List<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            if (sb.length() > 0) sb.append(',');
            sb.append(v);
        }
        return sb.toString();
    }

    /**
     * Read-only snapshot of one upload as found on disk; createdAt is in milliseconds, or 0 if
     * missing.
     */
    static final class StoredFile {
        final String id, kind, name, contentType;
        final long size, createdAt;
        StoredFile(String id, String kind, String name, String contentType, long size, long createdAt) {
            this.id = id; this.kind = kind; this.name = name; this.contentType = contentType;
            this.size = size; this.createdAt = createdAt;
        }
    }
}
