/*
 * Stand-in test server for the app's web API, media and update hosts (streaming.example,
 * media.example, updates.example): one HTTPS server answers all three names, from the files in
 * stubs/data. Used by the tests and the start command in place of the real servers.
 */
package fr.galdalio.stub;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.net.ssl.*;
import org.json.*;

public final class StubServer {
  static final String JSON = "application/json; charset=utf-8";
  final File data = new File(System.getProperty("stub.data", "stubs/data"));
  private final Accounts accounts = new Accounts(this);
  private final Media media = new Media(this);

  /**
   * Starts the server once per JVM on port 443 of the address streaming.example resolves to.
   * The flag is a System property because each Robolectric sandbox reloads this class.
   */
  public static void start() {
    synchronized (System.getProperties()) {
      if (System.getProperty("stub.started") != null) return;
      try {
        new StubServer().bind();
      } catch (Exception e) {
        throw new IllegalStateException("Serveur de test indisponible : " + e, e);
      }
      System.setProperty("stub.started", "true");
    }
  }

  private void bind() throws Exception {
    char[] password = "changeit".toCharArray();
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-tls/server.p12"))) {
      store.load(in, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, password);
    // Under Robolectric Conscrypt is the first provider and SunJSSE's server side fails there.
    Provider conscrypt = Security.getProvider("Conscrypt");
    SSLContext tls = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    InetAddress address = InetAddress.getByName("streaming.example");
    HttpsServer server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(Executors.newCachedThreadPool(task -> {
      Thread thread = new Thread(task, "stub-server");
      thread.setDaemon(true);
      return thread;
    }));
    server.createContext("/", this::handle);
    // The dispatcher thread inherits the daemon flag of the thread that starts it.
    Thread starter = new Thread(server::start);
    starter.setDaemon(true);
    starter.start();
    starter.join();
  }

  private void handle(HttpExchange ex) {
    try {
      String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
      // Test hook: System property "stub.answer:<path>[?<query>]" = "<status> <json body>".
      String canned = System.getProperty("stub.answer:" + path + "?" + query);
      if (canned == null) canned = System.getProperty("stub.answer:" + path);
      if (canned != null) {
        String[] parts = canned.split(" ", 2);
        send(ex, Integer.parseInt(parts[0].trim()), JSON, (parts.length > 1 ? parts[1] : "").getBytes(StandardCharsets.UTF_8));
      } else {
        route(ex, path, query(query));
      }
    } catch (Exception e) {
      try { json(ex, 500, error("Erreur interne : " + e)); } catch (Exception ignored) { }
    } finally {
      ex.close();
    }
  }

  private void route(HttpExchange ex, String path, Map<String, String> q) throws Exception {
    Matcher m;
    if (path.equals("/api/auth.php")) accounts.auth(ex, q);
    else if (path.equals("/api/user_sync.php")) accounts.sync(ex, q);
    else if (path.equals("/api/catalog")) json(ex, 200, new JSONObject().put("items", catalog()));
    else if ((m = match("/api/catalog/([a-zA-Z0-9_-]+)", path)) != null) {
      JSONObject item = catalogItem(m.group(1));
      json(ex, item == null ? 404 : 200, item == null ? error("Titre introuvable") : item);
    }
    else if (path.equals("/api/media_tracks.php")) media.tracks(ex, q);
    else if (path.equals("/api/subtitles.php")) media.subtitles(ex, q, false);
    else if (path.equals("/api/cast_subtitles.php")) media.subtitles(ex, q, true);
    else if ((m = match("/stream/([a-fA-F0-9]{24})", path)) != null) media.file(ex, m.group(1), "video.mp4");
    else if ((m = match("/hls/([a-fA-F0-9]{24})/(?:seek/(\\d{1,9})/)?stream_(\\d{1,2})\\.m3u8", path)) != null) {
      media.playlist(ex, m.group(1), m.group(2) == null ? 0 : Long.parseLong(m.group(2)), m.group(3));
    }
    else if ((m = match("/hls/([a-fA-F0-9]{24})/(a\\d{1,2}/(?:init\\.mp4|seg_\\d{1,6}\\.m4s))", path)) != null) {
      media.file(ex, m.group(1), m.group(2));
    }
    else if ((m = match("/images/([a-zA-Z0-9_-]+\\.png)", path)) != null) file(ex, new File(data, "images/" + m.group(1)), "image/png");
    else if (path.equals("/api/app-updates")) updates(ex, q.getOrDefault("platform", ""));
    else if ((m = match("/downloads/apps/([a-zA-Z0-9._-]+\\.apk)", path)) != null) {
      file(ex, new File(data, "downloads/" + m.group(1)), "application/vnd.android.package-archive");
    }
    else json(ex, 404, error("Route inconnue"));
  }

  private void updates(HttpExchange ex, String platform) throws Exception {
    JSONObject release = readJson("app-updates.json").optJSONObject(platform);
    if (release == null || platform.startsWith("_")) { json(ex, 404, error("Aucune version pour cette plateforme")); return; }
    String name = release.getString("file");
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(new File(data, "downloads/" + name).toPath()));
    json(ex, 200, new JSONObject().put("versionCode", release.getInt("versionCode"))
      .put("versionName", release.getString("versionName"))
      .put("url", "https://updates.example/downloads/apps/" + name)
      .put("sha256", hex(digest)).put("notes", release.optString("notes")));
  }

  JSONArray catalog() throws Exception { return readJson("catalog.json").getJSONArray("items"); }

  JSONObject catalogItem(String id) throws Exception {
    JSONArray items = catalog();
    for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).optString("id").equals(id)) return items.getJSONObject(i);
    return null;
  }

  JSONObject readJson(String name) throws Exception {
    return new JSONObject(new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8));
  }

  /** The request body as JSON; an empty body is {}, anything that is not an object null. */
  static JSONObject body(HttpExchange ex) throws Exception {
    String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    try { return text.isEmpty() ? new JSONObject() : new JSONObject(text); } catch (JSONException e) { return null; }
  }

  /** Sends a file, or the single byte range the Range header asks for. */
  static void file(HttpExchange ex, File file, String type) throws Exception {
    if (!file.isFile()) { json(ex, 404, error("Fichier introuvable")); return; }
    byte[] all = Files.readAllBytes(file.toPath());
    long from = 0, to = all.length - 1;
    int code = 200;
    ex.getResponseHeaders().set("Accept-Ranges", "bytes");
    String range = ex.getRequestHeaders().getFirst("Range");
    Matcher m = range == null ? null : Pattern.compile("bytes=(\\d{0,15})-(\\d{0,15})").matcher(range.trim());
    if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
      if (m.group(1).isEmpty()) from = Math.max(0, all.length - Long.parseLong(m.group(2)));
      else {
        from = Long.parseLong(m.group(1));
        if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
      }
      if (from >= all.length || from > to) {
        ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
        json(ex, 416, error("Plage non satisfaisable"));
        return;
      }
      code = 206;
      ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
    }
    send(ex, code, type, Arrays.copyOfRange(all, (int) from, (int) to + 1));
  }

  static void json(HttpExchange ex, int code, JSONObject body) throws Exception {
    send(ex, code, JSON, body.toString().getBytes(StandardCharsets.UTF_8));
  }

  static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
    ex.getResponseHeaders().set("Content-Type", type);
    boolean head = ex.getRequestMethod().equals("HEAD"), empty = body.length == 0 || head;
    if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
    ex.sendResponseHeaders(code, empty ? -1 : body.length);
    if (!empty) ex.getResponseBody().write(body);
  }

  static String hex(byte[] bytes) {
    StringBuilder text = new StringBuilder();
    for (byte b : bytes) text.append(String.format("%02x", b));
    return text.toString();
  }

  static JSONObject error(String message) throws Exception { return new JSONObject().put("error", message); }

  private static Matcher match(String regex, String path) {
    Matcher m = Pattern.compile(regex).matcher(path);
    return m.matches() ? m : null;
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> values = new HashMap<>();
    if (raw != null) for (String pair : raw.split("&")) {
      String[] kv = pair.split("=", 2);
      values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
    }
    return values;
  }
}
