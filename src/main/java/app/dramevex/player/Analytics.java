package app.dramevex.player;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// What the app reports about itself. Each event is queued in a file on the device, one JSON object a
// line, so it survives a restart, and the queue is sent to the analytics collector in one POST when
// there is a network.
final class Analytics {
    // The collector; the JVM property analytics.url points the app elsewhere.
    static final String ADDRESS = System.getProperty("analytics.url", "https://analytics.example/collect");

    static volatile String visitor;
    static volatile String userAgent;

    private static File queue;
    private static boolean sending;

    static synchronized void init(File dir) {
        queue = new File(dir, "analytics.queue");
    }

    static void track(String event) { track(event, null, null); }

    static void track(String event, String result) { track(event, result, null); }

    static synchronized void track(String event, String result, Map<String, Object> props) {
        // Before init there is nowhere to keep an event, and it is dropped.
        if (queue == null) return;
        Map<String, Object> e = new LinkedHashMap<String, Object>();
        e.put("event", event);
        e.put("result", result);
        e.put("props", props == null ? new LinkedHashMap<String, Object>() : props);
        e.put("visitor", visitor);
        e.put("time", System.currentTimeMillis());
        try {
            OutputStream out = new FileOutputStream(queue, true);
            try { out.write((Json.write(e) + "\n").getBytes(LocalStore.UTF8)); } finally { out.close(); }
        } catch (IOException ignored) {
            // A full or missing disk costs this event, nothing else.
        }
    }

    // Pairs of key and value, in order.
    static Map<String, Object> props(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) m.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        return m;
    }

    // Sends the queue off the main thread. Only the events the collector accepted leave the queue, so
    // those tracked meanwhile, and all of them after a failure, wait for the next flush.
    static synchronized void flush() {
        final List<String> events = queued();
        if (sending || events.isEmpty()) return;
        sending = true;
        new Thread(new Runnable() { @Override public void run() {
            boolean accepted = false;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(ADDRESS).openConnection();
                c.setConnectTimeout(15_000);
                c.setReadTimeout(15_000);
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/json");
                if (userAgent != null) c.setRequestProperty("User-Agent", userAgent);
                OutputStream o = c.getOutputStream();
                try { o.write(("[" + String.join(",", events) + "]").getBytes(LocalStore.UTF8)); } finally { o.close(); }
                accepted = c.getResponseCode() / 100 == 2;
                c.disconnect();
            } catch (IOException ignored) {
                // Offline or refused: the events stay queued.
            }
            synchronized (Analytics.class) {
                sending = false;
                if (accepted) drop(events.size());
            }
        }}, "masjid-tv-analytics").start();
    }

    private static List<String> queued() {
        List<String> out = new ArrayList<String>();
        if (queue == null || !queue.isFile()) return out;
        try {
            for (String line : new String(LocalStore.read(queue), LocalStore.UTF8).split("\n")) {
                if (!line.isEmpty()) out.add(line);
            }
        } catch (IOException ignored) {
            // An unreadable queue sends nothing this time.
        }
        return out;
    }

    // Removes the first n events, keeping any queued after them.
    private static void drop(int n) {
        List<String> rest = queued();
        rest = new ArrayList<String>(rest.subList(Math.min(n, rest.size()), rest.size()));
        StringBuilder text = new StringBuilder();
        for (String line : rest) text.append(line).append('\n');
        try {
            OutputStream out = new FileOutputStream(queue);
            try { out.write(text.toString().getBytes(LocalStore.UTF8)); } finally { out.close(); }
        } catch (IOException ignored) {
            // The events stay queued and are sent again.
        }
    }

    private Analytics() {}
}
