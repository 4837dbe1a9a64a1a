/*
 * Runs a small HTTP/1.1 server that serves the player page, the admin page, bundled assets and
 * uploaded files, and answers a JSON API for one local masjid. start binds a port and runs an
 * accept thread that hands each connection to a thread pool. serve then reads one request with
 * read and line, routes it through handle to api, page, asset or file, writes one response with
 * write, and closes the connection. Writes under /api must pass a same-origin check, and most also
 * need a session cookie from PIN login or, when trustLoopback is set, a loopback connection. Saved
 * settings, uploads and deletions go to the LocalStore. Saving settings and deleting a file also
 * notify the Listener.
 */
package app.dramevex.player;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The server inside the TV.
 *
 * It speaks the same shape as the site's API, so the player screen and the
 * /admin screen run here from the app's own assets.
 *
 * Writes are protected by a session cookie, got by entering the PIN shown on
 * the TV, and by same-origin checks to stop a page in another tab from
 * crafting a request.
 *
 * Requests that come over the loopback interface (which only apps on this
 * device can reach) can be trusted without a PIN when trustLoopback is set.
 */
final class LocalServer {
    /**
     * asset treats both a thrown IOException and a null result as not found. Paths are relative,
     * such as "admin/index.html", with no leading slash.
     */
    interface Assets {
        /**
         * The bytes of one asset, or null. The stream is the caller's to close.
         */
        InputStream open(String path) throws IOException;
    }

    /**
     * Called through changed() after settings are saved or a file is deleted; any RuntimeException
     * it throws is swallowed there.
     */
    interface Listener {
        void changed();
    }

    /**
     * The PIN login sets this cookie to the token from store.createSession, logout clears it, and
     * signedIn checks it with store.validSession.
     */
    static final String COOKIE = "mtv_local";

    /**
     * page() appends "; frame-ancestors ..." to this string, so it must stay a complete list of
     * directives with no trailing separator.
     */
    private static final String CSP_BASE =
            "default-src 'self'; script-src 'self'; style-src 'self' 'unsafe-inline'; "
                    + "font-src 'self'; img-src 'self' data: blob:; media-src 'self' blob:; "
                    + "connect-src 'self' https://analytics.example; frame-src 'self'; "
                    + "base-uri 'self'; form-action 'self'; object-src 'none'";

    /**
     * 7 × 1024 × 1024 = 7,340,032 bytes. A larger declared Content-Length throws TooLarge before
     * any body byte is read, and the client gets a 413. It sits above the 6 MiB sound limit in
     * upload, so that limit can still be reached.
     */
    static final int MAX_BODY = 7 * 1024 * 1024;
    /**
     * Compared against the length in characters of the re-serialized settings JSON: 256 × 1024 =
     * 262,144.
     */
    static final int MAX_SETTINGS = 256 * 1024;
    /**
     * 15 × 60 × 1000 = 900,000 ms, the 15 minutes named in the lockout message.
     */
    private static final long LOCK_MS = 15 * 60 * 1000;
    /**
     * On the tenth wrong PIN the counter resets to zero and the lockout starts.
     */
    private static final int MAX_PIN_FAILS = 10;
    /**
     * The single id that the masjid, user and role payloads all report.
     */
    static final String ID = "local";
    /**
     * /api/tv/<slug> only answers for this slug; any other slug gets a 404.
     */
    static final String SLUG = "local";

    /**
     * One parsed request. Header names are stored lowercased, so header() lowercases the name it
     * is asked for.
     */
    static final class Request {
        String method;
        String path;
        String query = "";
        final Map<String, String> headers = new HashMap<>();
        byte[] body = new byte[0];
        boolean loopback;

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        /**
         * Scans the raw query and returns the first pair whose undecoded key matches. Only the
         * value is decoded. A key with no "=" yields "", and a missing key yields null. For
         * example, with "kind=logo&name=My%20Logo", param("name") returns "My Logo".
         */
        String param(String name) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                if (key.equals(name)) {
                    return eq < 0 ? "" : decode(pair.substring(eq + 1));
                }
            }
            return null;
        }

        /**
         * Returns the raw value of the first cookie whose name matches exactly. The "name=" prefix
         * test keeps "mtv_localx=1" from matching "mtv_local". Returns null when there is no
         * Cookie header or no match.
         */
        String cookie(String name) {
            String header = header("cookie");
            if (header == null) {
                return null;
            }
            for (String part : header.split(";")) {
                String trimmed = part.trim();
                if (trimmed.startsWith(name + "=")) {
                    return trimmed.substring(name.length() + 1);
                }
            }
            return null;
        }
    }

    /**
     * When file is set, write streams that file and ignores body, and Content-Length comes from
     * the file's length.
     */
    static final class Response {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        File file;
        final Map<String, String> headers = new LinkedHashMap<>();

        /**
         * Serializes data with Json.write into UTF-8 bytes and keeps the default JSON content
         * type.
         */
        static Response json(int status, Object data) {
            Response r = new Response();
            r.status = status;
            r.body = Json.write(data).getBytes(LocalStore.UTF8);
            return r;
        }

        /**
         * The body is the object {"error": message}, which the API uses for every failure.
         */
        static Response error(int status, String message) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("error", message);
            return json(status, body);
        }
    }

    private final LocalStore store;
    private final Assets assets;
    private final Listener listener;
    /** Whether requests over the loopback interface count as signed in. */
    private final boolean trustLoopback;

    /**
     * Set by start to the first port that binds; it stays null until then.
     */
    private ServerSocket socket;
    /**
     * Volatile so that the accept thread sees stop() clear it.
     */
    private volatile boolean running;

    /** Connection details shown to the device's own setup screen, or null. */
    volatile Map<String, Object> connectInfo;
    /** Run once, when the first request from another device arrives. */
    volatile Runnable onPhone;
    /** This TV's address on the network, if known. */
    volatile String phoneAddress;
    /**
     * Set by the first non-loopback request; phoneSeen() reads it.
     */
    private volatile boolean phoneSeen;

    /**
     * Core 4 threads and at most 32, with idle threads dropped after 30 s. A SynchronousQueue
     * holds no backlog, so a 33rd connection arriving while all 32 threads are busy is rejected by
     * execute, and the accept loop closes it.
     */
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 32, 30,
            TimeUnit.SECONDS, new SynchronousQueue<>());

    /**
     * pinFails and lockedUntil are read and changed only inside synchronized (this) in pinLogin,
     * because several pool threads may log in at once.
     */
    private int pinFails;
    private long lockedUntil;

    /**
     * listener may be null; changed() checks for it before calling.
     */
    LocalServer(LocalStore store, Assets assets, Listener listener,
                boolean trustLoopback) {
        this.store = store;
        this.assets = assets;
        this.listener = listener;
        this.trustLoopback = trustLoopback;
    }

    /** Binds the first free port from {@code preferred}, and serves until stopped. */
    int start(int preferred) throws IOException {
        // Holds the most recent bind failure, to rethrow if none of the ports bind.
        IOException last = null;
        // Tries ten ports in a row; for example, preferred 8080 tries 8080 through 8089 and keeps
        // the first that binds.
        for (int p = preferred; p < preferred + 10; p++) {
            ServerSocket s = null;
            try {
                s = new ServerSocket();
                s.setReuseAddress(true);
                // A null address binds the wildcard address, so both the network and loopback can
                // reach the server.
                s.bind(new InetSocketAddress((InetAddress) null, p));
                socket = s;
                break;
            } catch (IOException e) {
                last = e;
                // A socket that could not bind is closed, so each failed port leaves nothing open.
                if (s != null) {
                    try {
                        s.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        if (socket == null) {
            throw last;
        }
        // Set before the thread starts, so the while (running) loop does not exit at once.
        running = true;
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        final Socket client = socket.accept();
                        try {
                            // Each accepted connection is served on the pool, so a slow client
                            // does not hold up accept.
                            pool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    serve(client);
                                }
                            });
                        } catch (RejectedExecutionException e) {
                            try {
                                client.close();
                            } catch (IOException ignored) {
                            }
                        }
                    } catch (IOException e) {
                        // Closing the socket in stop() makes accept throw. Once running is false,
                        // that ends the thread; any other accept failure is ignored and the loop
                        // keeps going.
                        if (!running) {
                            return;
                        }
                    }
                }
            }
        }, "masjid-tv-server");
        // A daemon thread, so it does not keep the process alive by itself.
        accept.setDaemon(true);
        accept.start();
        // Returns the port that was actually bound, which may differ from preferred.
        return socket.getLocalPort();
    }

    /**
     * running is cleared before the socket closes, so the accept loop reads the resulting
     * exception as shutdown. shutdownNow then interrupts any requests still being served.
     */
    void stop() {
        running = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    boolean phoneSeen() {
        return phoneSeen;
    }

    /**
     * Serves exactly one request per connection, matching the "Connection: close" header that
     * write sends.
     */
    private void serve(Socket client) {
        Request request = null;
        Response response = null;
        try {
            // A client that stalls for 15 s gets a socket timeout, which is an IOException. It
            // lands in the outer catch, and the connection closes without a reply.
            client.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            try {
                request = read(in);
                if (request != null) {
                    // Loopback-ness comes from the peer's address, not from any header. signedIn
                    // and the /api/local/connect check rely on it.
                    request.loopback = client.getInetAddress() != null
                            && client.getInetAddress().isLoopbackAddress();
                }
                // The first request from another device runs onPhone once. Exceptions from the
                // hook are dropped so that the request is still answered.
                if (request != null && !request.loopback && !phoneSeen) {
                    phoneSeen = true;
                    Runnable hook = onPhone;
                    if (hook != null) {
                        try {
                            hook.run();
                        } catch (RuntimeException ignored) {
                        }
                    }
                }
                // A null request means the client closed the connection or sent an empty first
                // line, so nothing is written back.
                if (request == null) {
                    return;
                }
                response = handle(request);
            } catch (TooLarge e) {
                response = Response.error(413, "That file is too large");
            } catch (IllegalArgumentException e) {
                response = Response.error(400, "Bad request");
            }
            // A HEAD request gets the headers only. If read threw, request is still null and the
            // error body is sent in full.
            write(out, response, request != null && "HEAD".equals(request.method));
        } catch (IOException ignored) {
            // The client went away – nothing to tell.
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static Request read(InputStream in) throws IOException {
        String requestLine = line(in);
        if (requestLine == null || requestLine.isEmpty()) {
            return null;
        }
        // Splits on single spaces and ignores the protocol version. For example, "GET
        // /tv/local/?x=1 HTTP/1.1" gives method GET, path "/tv/local/" and query "x=1".
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            throw new IllegalArgumentException("bad request line");
        }
        Request request = new Request();
        request.method = parts[0].toUpperCase(Locale.ROOT);
        String target = parts[1];
        int q = target.indexOf('?');
        // The path is decoded once here. The query stays raw so that param can split it on "&"
        // before decoding each value.
        request.path = decode(q < 0 ? target : target.substring(0, q));
        if (q >= 0) {
            request.query = target.substring(q + 1);
        }

        // Up to 100 header lines are accepted; the 101st throws, which becomes a 400.
        int seen = 0;
        for (;;) {
            String header = line(in);
            if (header == null || header.isEmpty()) {
                break;
            }
            if (++seen > 100) {
                throw new IllegalArgumentException("too many headers");
            }
            int colon = header.indexOf(':');
            // Lines with no colon, or with a colon first, are skipped. A repeated header keeps its
            // last value.
            if (colon > 0) {
                request.headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                        header.substring(colon + 1).trim());
            }
        }

        // Without Content-Length the body stays empty; no other body framing is read.
        String length = request.header("content-length");
        if (length != null) {
            long n;
            try {
                n = Long.parseLong(length);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad length");
            }
            if (n > MAX_BODY) {
                throw new TooLarge();
            }
            // The buffer is sized to the declared length. The loop repeats because a single read
            // may return fewer bytes than asked for.
            byte[] body = new byte[(int) n];
            int offset = 0;
            while (offset < n) {
                int read = in.read(body, offset, (int) n - offset);
                if (read < 0) {
                    throw new IOException("body cut short");
                }
                offset += read;
            }
            request.body = body;
        }
        return request;
    }

    /**
     * Reads bytes up to LF, drops every CR, and decodes the rest as UTF-8. It throws once a line
     * passes 16 KiB. It returns null only at end of stream with nothing read, so a last line with
     * no newline is still returned.
     */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            if (b != '\r') {
                out.write(b);
            }
            if (out.size() > 16 * 1024) {
                throw new IllegalArgumentException("line too long");
            }
        }
        if (b < 0 && out.size() == 0) {
            return null;
        }
        return new String(out.toByteArray(), LocalStore.UTF8);
    }

    private static void write(OutputStream out, Response r, boolean headOnly) throws IOException {
        // For HEAD this still reports the full length of the body that would have been sent.
        long length = r.file != null ? r.file.length() : r.body.length;
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(r.status).append(' ').append(reason(r.status)).append("\r\n");
        head.append("Content-Type: ").append(r.type).append("\r\n");
        head.append("Content-Length: ").append(length).append("\r\n");
        head.append("Connection: close\r\n");
        head.append("X-Content-Type-Options: nosniff\r\n");
        head.append("Referrer-Policy: same-origin\r\n");
        // Responses that set no Cache-Control of their own get no-store.
        if (!r.headers.containsKey("Cache-Control")) {
            head.append("Cache-Control: no-store\r\n");
        }
        // Extra headers go out in the order they were added, because the map is a LinkedHashMap.
        for (Map.Entry<String, String> e : r.headers.entrySet()) {
            head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        head.append("\r\n");
        out.write(head.toString().getBytes(LocalStore.UTF8));
        if (headOnly) {
            out.flush();
            return;
        }
        // Streams the stored file in 16 KiB chunks rather than loading it into memory.
        if (r.file != null) {
            FileInputStream in = new FileInputStream(r.file);
            try {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        } else {
            out.write(r.body);
        }
        out.flush();
    }

    /**
     * Any status not listed, such as 500, gets the reason phrase "Error".
     */
    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 302: return "Found";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 413: return "Payload Too Large";
            case 429: return "Too Many Requests";
            default: return "Error";
        }
    }

    /**
     * Each "+" is escaped as %2B first, so URLDecoder keeps it as a literal plus rather than a
     * space: "a+b%20c" becomes "a+b c". A malformed escape such as "%zz" becomes an
     * IllegalArgumentException, which serve answers with a 400.
     */
    private static String decode(String value) {
        try {
            return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            throw new IllegalArgumentException("bad encoding");
        }
    }

    // ---------------------------------------------------------------- routing --

    Response handle(Request request) throws IOException {
        String path = request.path;
        String method = request.method;
        // Only GET and HEAD count as reads. Every other method is treated as a write.
        boolean safeMethod = "GET".equals(method) || "HEAD".equals(method);

        // Every /api path goes to api whatever its method, but only after non-read methods pass
        // the origin check.
        if (path.startsWith("/api/")) {
            // Cross-site writes are refused.
            if (!safeMethod && !sameOrigin(request)) {
                return Response.error(403, "Cross-site request blocked");
            }
            return api(request, path, method);
        }

        // Outside /api, only GET and HEAD are served.
        if (!safeMethod) {
            return Response.error(405, "Method not allowed");
        }

        // Uploaded files are served by the id that follows this prefix, matching fileUrl.
        if (path.startsWith("/files/local/")) {
            return file(path.substring("/files/local/".length()));
        }
        if (path.equals("/") || path.equals("/admin") || path.equals("/login") || path.equals("/signup")) {
            return redirect("/admin/");
        }
        if (path.equals("/admin/")) {
            return page("admin/index.html", false);
        }
        if (path.equals("/connect/")) {
            return page("connect/index.html", false);
        }
        // For example, "/tv/local/" and "/tv/local/screen-2/" both serve the player page, and it
        // may be framed by the same origin.
        if (path.matches("/tv/[a-z0-9-]+/([a-z0-9-]+/)?")) {
            return page("tv/index.html", true);
        }
        // The same path without its trailing slash is redirected and keeps its query, so
        // "/tv/local" with query "x=1" goes to "/tv/local/?x=1".
        if (path.matches("/tv/[a-z0-9-]+(/[a-z0-9-]+)?")) {
            return redirect(path + "/" + (request.query.isEmpty() ? "" : "?" + request.query));
        }
        if (path.matches("/p/[a-z0-9-]+/")) {
            return page("p/index.html", true);
        }
        if (path.matches("/p/[a-z0-9-]+")) {
            return redirect(path + "/" + (request.query.isEmpty() ? "" : "?" + request.query));
        }
        // The leading slash is dropped to match asset paths, so "/assets/app.js" is looked up as
        // "assets/app.js".
        if (path.startsWith("/assets/") || path.startsWith("/img/")
                || path.equals("/favicon.svg") || path.equals("/build.json")) {
            return asset(path.substring(1));
        }
        return notFound();
    }

    /**
     * Order matters here. Public endpoints and the auth endpoints come before the signedIn gate,
     * and everything after that gate needs a session or a trusted loopback connection.
     */
    private Response api(Request request, String path, String method) throws IOException {
        if (path.equals("/api/time")) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("now", System.currentTimeMillis());
            return Response.json(200, r);
        }
        if (path.equals("/api/health")) {
            return Response.json(200, map("ok", true));
        }
        if (path.equals("/api/local/connect")) {
            // Connection details and the PIN, for the device's own setup screen.
            // Only the loopback interface – which only apps on this device can
            // reach – may read them.
            if (!request.loopback) {
                return Response.error(404, "Not found");
            }
            Map<String, Object> info = connectInfo;
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("on", info != null);
            if (info != null) {
                r.putAll(info);
            }
            // The PIN is included, which is why only loopback callers may read this response.
            r.put("pin", store.pin());
            // A connectInfo entry named "address" takes precedence over phoneAddress.
            if (!r.containsKey("address") && phoneAddress != null) {
                r.put("address", phoneAddress);
            }
            return Response.json(200, r);
        }
        // Matches "/api/tv/local" and "/api/tv/local/"; dropping the slash lets both compare equal
        // to SLUG.
        if (path.matches("/api/tv/[^/]+/?") && "GET".equals(method)) {
            String slug = path.substring("/api/tv/".length()).replace("/", "");
            // This TV's page is the only one that exists here.
            if (!SLUG.equals(slug)) {
                return Response.error(404, "No masjid at this address");
            }
            return Response.json(200, publicPayload());
        }

        // Never fails. user is null when the caller is not signed in, and the masjid list is added
        // only when they are.
        if (path.equals("/api/auth/me")) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("local", true);
            if (phoneAddress != null) {
                r.put("address", phoneAddress);
            }
            boolean signedIn = signedIn(request);
            r.put("user", signedIn ? user() : null);
            if (signedIn) {
                r.put("masjids", masjids());
            }
            return Response.json(200, r);
        }
        if (path.equals("/api/auth/pin") && "POST".equals(method)) {
            return pinLogin(request);
        }
        // Ends the session named by the cookie, if there is one, and clears the cookie with
        // Max-Age=0. It works whether or not the caller is signed in.
        if (path.equals("/api/auth/logout") && "POST".equals(method)) {
            store.endSession(request.cookie(COOKIE));
            Response r = Response.json(200, map("ok", true));
            r.headers.put("Set-Cookie", COOKIE + "=; Path=/; HttpOnly; SameSite=Strict; Max-Age=0");
            return r;
        }
        // Sits before the signedIn gate, so these paths answer 404 even to callers who are not
        // signed in.
        if (path.startsWith("/api/auth/")) {
            return Response.error(404, "Not available on a TV-only screen");
        }

        // Everything below needs the PIN – except trusted loopback requests.
        if (!signedIn(request)) {
            return Response.error(401, "Please enter the PIN shown on the TV");
        }

        if (path.equals("/api/masjid") && "GET".equals(method)) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("masjid", masjidRow());
            r.put("files", fileList());
            r.put("usage", store.usage());
            // The same limit upload enforces.
            r.put("quota", LocalStore.QUOTA);
            r.put("screens", 1);
            return Response.json(200, r);
        }

        if (path.equals("/api/masjid/settings") && "PUT".equals(method)) {
            Object settings;
            try {
                // The body must be a JSON object with a "settings" member. A parse failure arrives
                // as IllegalArgumentException and becomes this 400.
                settings = Json.parseObject(new String(request.body, LocalStore.UTF8)).get("settings");
            } catch (IllegalArgumentException e) {
                return Response.error(400, "Settings must be JSON");
            }
            if (!(settings instanceof Map)) {
                return Response.error(400, "Settings must be an object");
            }
            // The settings are serialized again, so the size limit applies to the re-serialized
            // JSON rather than to the raw request body.
            String body = Json.write(settings);
            if (body.length() > MAX_SETTINGS) {
                return Response.error(413, "Settings are too large");
            }
            // The settings are saved before listeners are told. The reply carries the saved JSON
            // and the store's version after the save.
            store.saveSettings(body);
            changed();
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("settings", new Json.Raw(body));
            r.put("version", store.version());
            return Response.json(200, r);
        }

        if (path.equals("/api/masjid/files") && "POST".equals(method)) {
            return upload(request);
        }
        if (path.startsWith("/api/masjid/files/") && "DELETE".equals(method)) {
            // The id is the rest of the already-decoded path. deleteFile returning false gives a
            // 404, and no listener is told.
            String id = path.substring("/api/masjid/files/".length());
            if (!store.deleteFile(id)) {
                return Response.error(404, "No such file");
            }
            changed();
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("usage", store.usage());
            r.put("settings", new Json.Raw(store.settingsJson()));
            return Response.json(200, r);
        }

        // Refused for every method, since the slug is fixed.
        if (path.equals("/api/masjid/slug")) {
            return Response.error(400, "A TV-only screen has no web address to change");
        }
        return Response.error(404, "Not found");
    }

    private Response pinLogin(Request request) throws IOException {
        long now = System.currentTimeMillis();
        // The lock check takes the monitor, because pool threads may log in concurrently.
        synchronized (this) {
            if (now < lockedUntil) {
                Response r = Response.error(429, "Too many wrong PINs. Try again in 15 minutes.");
                // Rounds the wait up to whole seconds: 61,500 ms left gives 61 + 1 = 62.
                r.headers.put("Retry-After", String.valueOf((lockedUntil - now) / 1000 + 1));
                return r;
            }
        }
        // A missing PIN, one that is not a string, or a body that does not parse is treated as an
        // empty PIN and compared like any other.
        String pin = "";
        try {
            Object value = Json.parseObject(new String(request.body, LocalStore.UTF8)).get("pin");
            pin = value instanceof String ? ((String) value).trim() : "";
        } catch (IllegalArgumentException ignored) {
        }
        String actual = store.pin();
        if (!constantTimeEquals(pin, actual)) {
            synchronized (this) {
                pinFails++;
                // For example, the tenth wrong attempt at time T resets the count and locks logins
                // until T + 900,000 ms.
                if (pinFails >= MAX_PIN_FAILS) {
                    pinFails = 0;
                    lockedUntil = now + LOCK_MS;
                }
            }
            return Response.error(401, "That isn’t the PIN shown on the TV");
        }
        // A correct PIN clears the failure count, so later mistakes start again from zero.
        synchronized (this) {
            pinFails = 0;
        }
        String token = store.createSession();
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("user", user());
        body.put("masjids", masjids());
        Response r = Response.json(200, body);
        // The cookie lasts 31,536,000 s, which is 365 days. It is HttpOnly and SameSite=Strict, so
        // scripts cannot read it and it is not sent on cross-site requests.
        r.headers.put("Set-Cookie", COOKIE + "=" + token
                + "; Path=/; HttpOnly; SameSite=Strict; Max-Age=31536000");
        return r;
    }

    /**
     * kind and name come from the query string, and the body is the raw file bytes.
     */
    private Response upload(Request request) throws IOException {
        String kind = request.param("kind");
        String[] types;
        long max;
        if ("logo".equals(kind) || "qr".equals(kind)) {
            types = new String[]{"image/png", "image/jpeg", "image/webp", "image/svg+xml"};
            // Images may be up to 1 MiB (1,048,576 bytes) and sounds up to 6 MiB.
            max = 1024 * 1024;
        } else if ("sound".equals(kind)) {
            types = new String[]{"audio/mpeg", "audio/ogg", "audio/wav", "audio/mp4"};
            max = 6 * 1024 * 1024;
        } else {
            return Response.error(400, "kind must be logo, qr or sound");
        }
        if (request.body.length == 0) {
            return Response.error(400, "The file is empty");
        }
        if (request.body.length > max) {
            // The limit is shown in whole MiB by integer division: 1,048,576 / 1024 / 1024 = 1.
            return Response.error(413, "That file is larger than " + (max / 1024 / 1024) + " MB");
        }
        // The type comes from sniffType, not from any client header. A null result matches no
        // allowed type and is refused.
        String detected = sniffType(request.body);
        boolean allowed = false;
        for (String t : types) {
            if (t.equals(detected)) {
                allowed = true;
            }
        }
        if (!allowed) {
            return Response.error(400, "sound".equals(kind)
                    ? "Sounds must be MP3, OGG, WAV or M4A"
                    : "Images must be PNG, JPEG, WebP or SVG");
        }
        // The check is current usage plus this file's size, so a file that would exactly fill the
        // quota is still accepted.
        if (store.usage() + request.body.length > LocalStore.QUOTA) {
            return Response.error(413, "Not enough room on this TV: delete a file first");
        }
        String name = request.param("name");
        if (name == null) {
            name = "";
        }
        // Control characters are stripped, the name is trimmed and cut to 120 characters, and it
        // falls back to the kind when nothing is left.
        name = name.replaceAll("[\\x00-\\x1f]", "").trim();
        if (name.length() > 120) {
            name = name.substring(0, 120);
        }
        if (name.isEmpty()) {
            name = kind;
        }
        LocalStore.StoredFile file = store.addFile(kind, name, detected, request.body);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("file", fileJson(file));
        r.put("usage", store.usage());
        return Response.json(200, r);
    }

    // --------------------------------------------------------------- payloads --

    /**
     * The same shape the site's API sends for a masjid: everything the player
     * screen consumes.
     */
    Map<String, Object> publicPayload() {
        // Files are keyed by id, and each entry gives the URL, kind and content type the player
        // needs to load it.
        Map<String, Object> files = new LinkedHashMap<>();
        for (LocalStore.StoredFile f : store.files()) {
            Map<String, Object> ref = new LinkedHashMap<>();
            ref.put("url", fileUrl(f.id));
            ref.put("kind", f.kind);
            ref.put("type", f.contentType);
            files.put(f.id, ref);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", ID);
        r.put("slug", SLUG);
        r.put("local", true);
        r.put("version", store.version());
        r.put("updatedAt", iso(store.updatedAt()));
        r.put("settings", new Json.Raw(store.settingsJson()));
        r.put("files", files);
        return r;
    }

    /**
     * The caller is always reported as the owner of the one local masjid.
     */
    private Map<String, Object> masjidRow() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", ID);
        m.put("slug", SLUG);
        m.put("version", store.version());
        m.put("role", "owner");
        m.put("settings", new Json.Raw(store.settingsJson()));
        return m;
    }

    private List<Object> fileList() {
        List<Object> out = new ArrayList<>();
        for (LocalStore.StoredFile f : store.files()) {
            out.add(fileJson(f));
        }
        return out;
    }

    /**
     * Uses snake_case keys, and builds the URL the same way publicPayload does.
     */
    private static Map<String, Object> fileJson(LocalStore.StoredFile f) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", f.id);
        m.put("kind", f.kind);
        m.put("name", f.name);
        m.put("content_type", f.contentType);
        m.put("size", f.size);
        m.put("created_at", iso(f.createdAt));
        m.put("url", fileUrl(f.id));
        return m;
    }

    /**
     * A fixed identity for whoever is signed in; the email field carries the display label.
     */
    private Map<String, Object> user() {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("id", ID);
        u.put("email", "This TV");
        u.put("name", "");
        return u;
    }

    private List<Object> masjids() {
        List<Object> out = new ArrayList<>();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", ID);
        m.put("slug", SLUG);
        m.put("role", "owner");
        out.add(m);
        return out;
    }

    /**
     * Must match the "/files/local/" route in handle, which strips this prefix to get the id back.
     */
    private static String fileUrl(String id) {
        return "/files/local/" + id;
    }

    /**
     * A new SimpleDateFormat is built on each call, because that class is not thread-safe and
     * requests run on several pool threads. For example, 0 gives "1970-01-01T00:00:00.000Z".
     */
    private static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    // ----------------------------------------------------------------- serving --

    private Response page(String path, boolean embeddable) throws IOException {
        // A 404 or other non-200 asset result is passed through unchanged.
        Response r = asset(path);
        if (r.status != 200) {
            return r;
        }
        // Forces the HTML type, and no-cache replaces whatever cache policy asset chose.
        r.type = "text/html; charset=utf-8";
        r.headers.put("Cache-Control", "no-cache");
        // Embeddable pages may be framed only by the same origin; the others may not be framed at
        // all.
        r.headers.put("Content-Security-Policy", CSP_BASE + "; frame-ancestors "
                + (embeddable ? "'self'" : "'none'"));
        r.headers.put("X-Frame-Options", embeddable ? "SAMEORIGIN" : "DENY");
        return r;
    }

    private Response asset(String path) throws IOException {
        // Paths come from URLs and map onto files in the APK: refuse anything
        // that is not a plain relative path.
        if (path.contains("..") || path.contains("//")) {
            return notFound();
        }
        InputStream in;
        try {
            in = assets.open(path);
        } catch (IOException e) {
            return notFound();
        }
        if (in == null) {
            return notFound();
        }
        Response r = new Response();
        try {
            // Reads the whole asset into memory, with a 20 MiB limit passed to readAll. The stream
            // is closed even if reading throws.
            r.body = LocalStore.readAll(in, 20L * 1024 * 1024);
        } finally {
            in.close();
        }
        r.type = mime(path);
        // Files under assets/ are cached as immutable for a year; every other asset must be
        // revalidated.
        r.headers.put("Cache-Control", path.startsWith("assets/")
                ? "public, max-age=31536000, immutable"
                : "no-cache");
        return r;
    }

    /**
     * Metadata comes from store.file, and the bytes are streamed from store.fileData by write. The
     * content type is the one sniffed at upload.
     */
    private Response file(String id) {
        LocalStore.StoredFile f = store.file(id);
        if (f == null) {
            return notFound();
        }
        Response r = new Response();
        r.file = store.fileData(id);
        r.type = f.contentType;
        r.headers.put("Cache-Control", "public, max-age=31536000, immutable");
        // An SVG opened directly gets a sandboxing policy, so scripts or external loads inside it
        // do not run.
        if (f.contentType.equals("image/svg+xml")) {
            r.headers.put("Content-Security-Policy",
                    "default-src 'none'; img-src data:; style-src 'unsafe-inline'; sandbox");
        }
        return r;
    }

    /**
     * A 302 with an empty body; browsers follow the Location header.
     */
    private static Response redirect(String to) {
        Response r = new Response();
        r.status = 302;
        r.type = "text/plain; charset=utf-8";
        r.headers.put("Location", to);
        return r;
    }

    private static Response notFound() {
        Response r = new Response();
        r.status = 404;
        r.type = "text/plain; charset=utf-8";
        r.body = "Not found".getBytes(LocalStore.UTF8);
        return r;
    }

    /**
     * Matches on the lowercased extension, so "IMG/LOGO.PNG" gives image/png. An unknown extension
     * falls back to application/octet-stream.
     */
    static String mime(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        if (p.endsWith(".html")) return "text/html; charset=utf-8";
        if (p.endsWith(".js") || p.endsWith(".mjs")) return "text/javascript; charset=utf-8";
        if (p.endsWith(".css")) return "text/css; charset=utf-8";
        if (p.endsWith(".json")) return "application/json; charset=utf-8";
        if (p.endsWith(".svg")) return "image/svg+xml";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".webp")) return "image/webp";
        if (p.endsWith(".woff2")) return "font/woff2";
        if (p.endsWith(".woff")) return "font/woff";
        if (p.endsWith(".mp3")) return "audio/mpeg";
        if (p.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    // ------------------------------------------------------------- authorization --

    private boolean signedIn(Request request) {
        // A loopback connection counts only when trustLoopback is set; otherwise the session
        // cookie must be valid in the store.
        return (trustLoopback && request.loopback)
                || store.validSession(request.cookie(COOKIE));
    }

    private static boolean sameOrigin(Request request) {
        String site = request.header("sec-fetch-site");
        if (site != null && !site.equals("same-origin") && !site.equals("none")) {
            return false;
        }
        String origin = request.header("origin");
        String host = request.header("host");
        if (origin == null || origin.equals("null")) {
            return true;
        }
        return host != null && origin.equalsIgnoreCase("http://" + host);
    }

    /**
     * Compares over the shorter length, with the length difference folded in, so "1234" and
     * "12345" differ. Its running time depends on the lengths and not on where the bytes differ.
     */
    private static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        byte[] x = a.getBytes(LocalStore.UTF8);
        byte[] y = b.getBytes(LocalStore.UTF8);
        int diff = x.length ^ y.length;
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            diff |= x[i] ^ y[i];
        }
        return diff == 0;
    }

    /** What the bytes actually are – never trust the uploader's word for it. */
    static String sniffType(byte[] data) {
        // The checks run in order and the first match wins. Each one first tests the length, so
        // short inputs never index past the end.
        if (data.length >= 8 && (data[0] & 0xff) == 0x89 && ascii(data, 1, 4).equals("PNG")) {
            return "image/png";
        }
        if (data.length >= 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8
                && (data[2] & 0xff) == 0xff) {
            return "image/jpeg";
        }
        if (data.length >= 12 && ascii(data, 0, 4).equals("RIFF") && ascii(data, 8, 12).equals("WEBP")) {
            return "image/webp";
        }
        if (data.length >= 12 && ascii(data, 0, 4).equals("RIFF") && ascii(data, 8, 12).equals("WAVE")) {
            return "audio/wav";
        }
        if (data.length >= 4 && ascii(data, 0, 4).equals("OggS")) {
            return "audio/ogg";
        }
        if (data.length >= 3 && ascii(data, 0, 3).equals("ID3")) {
            return "audio/mpeg";
        }
        // This MPEG frame-sync test needs the first byte 0xFF and the top three bits of the second
        // byte set.
        if (data.length >= 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xe0) == 0xe0) {
            return "audio/mpeg";
        }
        // Needs "ftyp" at offset 4 and one of the listed brands at offset 8.
        if (data.length >= 12 && ascii(data, 4, 8).equals("ftyp")
                && ascii(data, 8, 12).matches("M4A |M4B |mp42|isom|dash")) {
            return "audio/mp4";
        }
        // Falls back to SVG text. The first 2048 bytes are decoded, a BOM is dropped and
        // whitespace trimmed; the text must then start with "<" and contain "<svg" followed by
        // whitespace or ">", in any case and across lines.
        String head = new String(data, 0, Math.min(data.length, 2048), LocalStore.UTF8);
        if (head.startsWith("\uFEFF")) {
            head = head.substring(1);
        }
        head = head.trim();
        if (head.startsWith("<") && head.matches("(?si).*<svg[\\s>].*")) {
            return "image/svg+xml";
        }
        return null;
    }

    /**
     * Maps each byte straight to a char in the 0–255 range; callers check the bounds before
     * calling.
     */
    private static String ascii(byte[] data, int from, int to) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < to; i++) {
            s.append((char) (data[i] & 0xff));
        }
        return s.toString();
    }

    /**
     * Thrown by read when the declared body is over MAX_BODY, and turned into a 413 by serve.
     */
    private static final class TooLarge extends IOException {
    }

    /**
     * Exceptions from the listener are swallowed, so a change that is already saved still gets its
     * success reply.
     */
    private void changed() {
        if (listener != null) {
            try {
                listener.changed();
            } catch (RuntimeException ignored) {
            }
        }
    }
}
