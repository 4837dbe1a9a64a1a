// A stand-in for the website and its analytics collector, for trying the app on this machine. Not the
// real website: it serves the update manifest and the release files from a folder, and prints each
// check-in and analytics POST as one line.
//
//   java stubs/Website.java PORT RELEASES_FOLDER
//
// The folder holds pages zips (any name ending .zip, each with the build.json of its pages; the newest
// file is published) and app files named app-<versionCode>-<versionName>.apk (the highest code is
// published). Sizes and SHA-256 are computed from the files at each request.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Website {
  static final Pattern APK = Pattern.compile("app-(\\d+)-([^/]+)\\.apk");
  static File releases;

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args[0]);
    releases = new File(args[1]);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", Website::handle);
    server.start();
    System.out.println("Website stand-in on http://127.0.0.1:" + port + "/ serving " + releases.getAbsolutePath());
  }

  static void handle(HttpExchange x) throws IOException {
    String path = x.getRequestURI().getPath();
    try {
      if (x.getRequestMethod().equals("POST")) {
        byte[] body = x.getRequestBody().readAllBytes();
        System.out.println("POST " + path + " " + new String(body, StandardCharsets.UTF_8).replace("\n", " "));
        send(x, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
      } else if (path.equals("/app/version.json")) {
        send(x, 200, "application/json", manifest().getBytes(StandardCharsets.UTF_8));
      } else if (path.startsWith("/releases/") && new File(releases, path.substring(10)).isFile()
          && !path.substring(10).contains("/")) {
        send(x, 200, "application/octet-stream", Files.readAllBytes(new File(releases, path.substring(10)).toPath()));
      } else {
        send(x, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
      }
    } catch (Exception e) {
      send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    }
  }

  // What the folder holds now, in the shape the app's Updates.parse reads.
  static String manifest() throws Exception {
    File web = null, apk = null;
    Matcher newest = null;
    File[] files = releases.listFiles();
    for (File f : files == null ? new File[0] : files) {
      Matcher m = APK.matcher(f.getName());
      if (f.getName().endsWith(".zip") && (web == null || f.lastModified() > web.lastModified())) web = f;
      if (m.matches() && (newest == null || Long.parseLong(m.group(1)) > Long.parseLong(newest.group(1)))) {
        apk = f;
        newest = m;
      }
    }
    StringBuilder out = new StringBuilder("{");
    if (web != null) {
      String build;
      try (ZipFile z = new ZipFile(web)) {
        ZipEntry e = z.getEntry("build.json");
        try (InputStream in = z.getInputStream(e)) { build = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
      }
      Matcher b = Pattern.compile("\"build\"\\s*:\\s*\"([^\"]*)\"").matcher(build);
      Matcher min = Pattern.compile("\"minApp\"\\s*:\\s*(\\d+)").matcher(build);
      out.append("\"web\":{\"build\":\"").append(b.find() ? b.group(1) : "").append("\",")
        .append(file(web)).append(min.find() ? ",\"minApp\":" + min.group(1) : "").append('}');
    }
    if (apk != null) {
      out.append(web != null ? "," : "").append("\"apk\":{\"versionCode\":").append(newest.group(1))
        .append(",\"versionName\":\"").append(newest.group(2)).append("\",").append(file(apk)).append('}');
    }
    return out.append('}').toString();
  }

  static String file(File f) throws Exception {
    byte[] bytes = Files.readAllBytes(f.toPath());
    String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    return "\"url\":\"/releases/" + f.getName() + "\",\"sha256\":\"" + sha + "\",\"size\":" + bytes.length;
  }

  static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(status, body.length);
    try (OutputStream o = x.getResponseBody()) { o.write(body); }
  }
}
