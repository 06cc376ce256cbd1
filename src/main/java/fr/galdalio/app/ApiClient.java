/*
 * Sends JSON requests to one fixed server on a four-thread pool and hands each result back on the
 * main thread. A single shared instance built from the application context holds the SessionStore,
 * whose token is sent as a cookie and is updated from Set-Cookie answers. get and post both go
 * through request, which gives the callback a parsed object, an error message, or both when an
 * HTTP error has a body.
 */
package fr.galdalio.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Client HTTP minimal avec le cookie de session du site web. */
final class ApiClient {
    static final String BASE = "https://streaming.example";
    private static ApiClient instance;

    /**
     * Up to four requests run at once, so callbacks may arrive in a different order than the
     * calls.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SessionStore session;

    private ApiClient(Context context) { this.session = new SessionStore(context); }

    static synchronized ApiClient get(Context context) {
        if (instance == null) instance = new ApiClient(context.getApplicationContext());
        return instance;
    }

    /**
     * Only checks that a token is stored locally, not that the server still accepts it.
     */
    boolean hasSession() { return !session.token().isEmpty(); }
    void clearSession() { session.clear(); }

    void get(String path, Callback callback) { request("GET", path, null, callback); }
    void post(String path, JSONObject body, Callback callback) { request("POST", path, body, callback); }

    private void request(String method, String path, JSONObject body, Callback callback) {
        executor.execute(() -> {
            HttpURLConnection connection = null;
            JSONObject result = null;
            String error = null;
            try {
                // Seules les routes absolues du serveur de base sont acceptées.
                if (!path.startsWith("/") || path.startsWith("//")) {
                    throw new IllegalArgumentException("Route invalide");
                }
                URL url = new URL(BASE + path);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod(method);
                // Ten seconds to connect and thirty to read.
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(30_000);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "GaldaLioAndroid/0.1");
                String token = session.token();
                if (!token.isEmpty()) {
                    connection.setRequestProperty("Cookie", "galdalio_session=" + token);
                }
                // The Origin header and JSON content type are only sent with a body.
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    connection.setRequestProperty("Origin", BASE);
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                // Sends the request and waits for the status; the cookie header is read after it.
                int status = connection.getResponseCode();
                String setCookie = connection.getHeaderField("Set-Cookie");
                // Keeps the value up to the first ';', e.g. "galdalio_session=abc; Path=/" saves
                // "abc". An empty value logs the device out.
                if (setCookie != null && setCookie.startsWith("galdalio_session=")) {
                    String next = setCookie.substring("galdalio_session=".length()).split(";", 2)[0];
                    if (next.isEmpty()) session.clear(); else session.save(next);
                }
                // For status 400 or above the error stream is read; it may be null, which leaves
                // the text empty.
                InputStream stream = status >= 400
                        ? connection.getErrorStream()
                        : connection.getInputStream();
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                if (stream != null) {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = stream.read(buffer)) != -1; ) raw.write(buffer, 0, count);
                    stream.close();
                }
                String text = raw.toString(StandardCharsets.UTF_8.name());
                // An empty body becomes an empty object; a body that is not JSON throws, leaving
                // result null and the exception message as the error.
                result = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                // E.g. 401 with {"error":"x"} gives error "x" with the result kept; 500 with an
                // empty body gives "Erreur HTTP 500".
                if (status >= 400) error = result.optString("error", "Erreur HTTP " + status);
            } catch (Exception exception) {
                error = exception.getMessage() == null ? "Connexion indisponible" : exception.getMessage();
            } finally {
                if (connection != null) connection.disconnect();
            }
            final JSONObject finalResult = result;
            final String finalError = error;
            // Posting to the main looper lets callbacks touch views directly.
            main.post(() -> callback.done(finalResult, finalError));
        });
    }

    /**
     * A null error means the server answered below 400 with a parsable body.
     */
    interface Callback { void done(JSONObject result, String error); }
}
