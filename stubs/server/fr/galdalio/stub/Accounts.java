/*
 * Stand-in test server for the app's web API (streaming.example): accounts, sessions and the
 * per-user data of /api/auth.php and /api/user_sync.php, kept in memory for the JVM's lifetime.
 */
package fr.galdalio.stub;

import static fr.galdalio.stub.StubServer.body;
import static fr.galdalio.stub.StubServer.error;
import static fr.galdalio.stub.StubServer.hex;
import static fr.galdalio.stub.StubServer.json;

import com.sun.net.httpserver.*;
import java.nio.charset.*;
import java.security.*;
import java.util.*;
import org.json.*;

final class Accounts {
  private static final String COOKIE = "galdalio_session";
  private final StubServer server;
  private final SecureRandom random = new SecureRandom();
  private final Map<String, User> users = new HashMap<>();
  private final Map<String, User> sessions = new HashMap<>();

  private static final class User {
    String name;
    byte[] salt, hash;
    JSONObject preferences = new JSONObject();
    final Set<String> favorites = new LinkedHashSet<>();
    final Map<String, Map<String, JSONObject>> progress = new HashMap<>();
  }

  Accounts(StubServer server) { this.server = server; }

  synchronized void auth(HttpExchange ex, Map<String, String> q) throws Exception {
    String action = q.getOrDefault("action", "");
    if (action.equals("check_session")) {
      User user = user(ex);
      json(ex, 200, user == null ? new JSONObject().put("authenticated", false) : signedIn(user));
      return;
    }
    if (!post(ex)) return;
    if (action.equals("logout")) {
      sessions.remove(token(ex));
      ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0");
      json(ex, 200, new JSONObject().put("success", true));
      return;
    }
    if (!action.equals("register") && !action.equals("login")) { json(ex, 400, error("Action inconnue")); return; }
    JSONObject body = body(ex);
    if (body == null) { json(ex, 400, error("Requête invalide")); return; }
    String name = body.optString("username").trim(), password = body.optString("password");
    String key = name.toLowerCase(Locale.ROOT);
    User user = users.get(key);
    if (action.equals("register")) {
      if (name.length() < 3) { json(ex, 400, error("Le pseudo doit contenir au moins 3 caractères.")); return; }
      if (password.length() < 8) { json(ex, 400, error("Le mot de passe doit contenir au moins 8 caractères.")); return; }
      if (user != null) { json(ex, 409, error("Ce pseudo est déjà utilisé.")); return; }
      user = new User();
      user.name = name;
      user.salt = new byte[16];
      random.nextBytes(user.salt);
      user.hash = hash(user.salt, password);
      users.put(key, user);
    } else if (user == null || !MessageDigest.isEqual(user.hash, hash(user.salt, password))) {
      json(ex, 401, error("Pseudo ou mot de passe incorrect."));
      return;
    }
    byte[] bytes = new byte[24];
    random.nextBytes(bytes);
    String token = hex(bytes);
    sessions.put(token, user);
    ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/; HttpOnly; Secure");
    json(ex, 200, signedIn(user));
  }

  synchronized void sync(HttpExchange ex, Map<String, String> q) throws Exception {
    User user = user(ex);
    if (user == null) { json(ex, 401, error("Connexion requise")); return; }
    String action = q.getOrDefault("action", "");
    if (action.equals("get_data")) {
      JSONArray progress = new JSONArray();
      for (JSONObject item : profile(user, q.getOrDefault("profileId", "")).values()) progress.put(item);
      json(ex, 200, new JSONObject().put("preferences", user.preferences)
        .put("favorites", new JSONArray(user.favorites)).put("progress", progress));
      return;
    }
    if (!post(ex)) return;
    JSONObject body = body(ex);
    if (body == null) { json(ex, 400, error("Requête invalide")); return; }
    switch (action) {
      case "update_preferences":
        if (!(body.opt("preferences") instanceof JSONObject)) { json(ex, 400, error("Préférences invalides")); return; }
        user.preferences = new JSONObject(body.getJSONObject("preferences").toString());
        json(ex, 200, new JSONObject().put("success", true));
        return;
      case "toggle_favorite":
        String id = body.optString("catalogId");
        if (id.isEmpty() || server.catalogItem(id) == null) { json(ex, 404, error("Titre introuvable")); return; }
        boolean active = !user.favorites.remove(id);
        if (active) user.favorites.add(id);
        json(ex, 200, new JSONObject().put("active", active));
        return;
      case "sync_progress":
        JSONObject item = body.optJSONObject("item");
        if (item == null || item.optString("key").isEmpty()) { json(ex, 400, error("Progression invalide")); return; }
        Map<String, JSONObject> profile = profile(user, body.optString("profileId"));
        profile.remove(item.getString("key"));
        profile.put(item.getString("key"), item);
        json(ex, 200, new JSONObject().put("success", true));
        return;
      default:
        json(ex, 400, error("Action inconnue"));
    }
  }

  private static Map<String, JSONObject> profile(User user, String id) {
    return user.progress.computeIfAbsent(id.isEmpty() ? "main" : id, k -> new LinkedHashMap<>());
  }

  private static JSONObject signedIn(User user) throws Exception {
    return new JSONObject().put("authenticated", true).put("user", new JSONObject().put("username", user.name));
  }

  private static boolean post(HttpExchange ex) throws Exception {
    if (ex.getRequestMethod().equals("POST")) return true;
    json(ex, 405, error("Méthode non autorisée"));
    return false;
  }

  private User user(HttpExchange ex) { return sessions.get(token(ex)); }

  private static String token(HttpExchange ex) {
    for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
      for (String cookie : header.split(";")) {
        if (cookie.trim().startsWith(COOKIE + "=")) return cookie.trim().substring(COOKIE.length() + 1);
      }
    }
    return "";
  }

  private static byte[] hash(byte[] salt, String password) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    digest.update(salt);
    return digest.digest(password.getBytes(StandardCharsets.UTF_8));
  }
}
