package fr.galdalio.app;

import android.content.Context;
import android.content.SharedPreferences;

/** Jeton de session du site web (cookie galdalio_session), conservé entre les lancements. */
final class SessionStore {
    private final SharedPreferences preferences;

    SessionStore(Context context) {
        preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    /** The stored token, or an empty string when there is none. */
    String token() { return preferences.getString("token", ""); }

    void save(String token) { preferences.edit().putString("token", token).apply(); }

    void clear() { preferences.edit().remove("token").apply(); }
}
