/*
 * Builds, in code, a screen for signing in or creating an account and, once signed in, for
 * changing reading preferences kept on the server. onCreate draws a fixed header of back button,
 * title and message, and if a token is stored it asks the server to check it. onSession then shows
 * either the credential form or the signed-in view. The form posts to the login or register action
 * depending on the registering flag, and an authenticated answer closes the screen. The signed-in
 * view loads preferences into preferencesPanel, and each preference row posts a full copy with one
 * value advanced.
 */
package fr.galdalio.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/** Inscription GaldaLio Android : connexion, création de compte et préférences synchronisées. */
public final class AccountActivity extends Activity {

    private ApiClient api;
    private LinearLayout page;
    private TextView message;
    private EditText username;
    private EditText password;
    private LinearLayout preferencesPanel;
    /**
     * Last preference set returned or accepted by the server; rows build their updates from it, so
     * it is replaced only after a successful save.
     */
    private JSONObject preferences;
    /**
     * False means login; flipped by the switcher button and read by authenticate to choose the
     * action in the URL.
     */
    private boolean registering;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        api = ApiClient.get(this);
        // The page and message must exist before the session check, because onSession writes to
        // message and adds views to page.
        render();
        if (api.hasSession()) {
            api.get("/api/auth.php?action=check_session", this::onSession);
        }
    }

    private void render() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF07111F, 0xFF153657, 0xFF07111F}));
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        // Television layouts get 100dp side padding instead of 24dp.
        page.setPadding(dp(Ui.tv(this) ? 100 : 24), dp(30), dp(Ui.tv(this) ? 100 : 24), dp(30));
        scroll.addView(page);
        setContentView(scroll);
        TextView back = Ui.button(this, "←  Retour", false);
        page.addView(back, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        back.setOnClickListener(v -> finish());
        TextView title = Ui.label(this, "Votre compte GaldaLio", Ui.tv(this) ? 35 : 27, Ui.WHITE, true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(28);
        page.addView(title, lp);
        message = Ui.label(this,
                "Connectez-vous pour retrouver votre liste et votre progression sur vos appareils.",
                Ui.tv(this) ? 20 : 15, Ui.MUTED, false);
        lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(12);
        lp.bottomMargin = dp(23);
        page.addView(message, lp);
        // With a stored token the form is held back until onSession decides, so a valid session
        // never flashes the form.
        if (!api.hasSession()) showForm();
    }

    private int dp(int value) {
        return Ui.dp(this, value);
    }

    /**
     * Each call appends its field at the current end of page, so call order decides screen order.
     */
    private EditText field(String hint, boolean secret) {
        EditText edit = new EditText(this);
        edit.setSingleLine(true);
        edit.setHint(hint);
        edit.setHintTextColor(Ui.MUTED);
        edit.setTextColor(Ui.WHITE);
        edit.setTextSize(Ui.tv(this) ? 21 : 17);
        edit.setPadding(dp(16), dp(13), dp(16), dp(13));
        edit.setBackground(Ui.background(Ui.PANEL, 12, this));
        // The password variation masks the typed characters; the other field only turns off
        // suggestions.
        edit.setInputType(secret
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.bottomMargin = dp(13);
        page.addView(edit, lp);
        return edit;
    }

    private void showForm() {
        username = field("Pseudo", false);
        password = field("Mot de passe", true);
        TextView submit = Ui.button(this, "Se connecter", true);
        page.addView(submit, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        submit.setOnClickListener(v -> authenticate());
        TextView switcher = Ui.button(this, "Créer un compte", false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(12);
        page.addView(switcher, lp);
        switcher.setOnClickListener(v -> {
            // Only the flag and the labels change; the same two fields serve both actions.
            registering = !registering;
            submit.setText(registering ? "Créer mon compte" : "Se connecter");
            switcher.setText(registering ? "J'ai déjà un compte" : "Créer un compte");
        });
    }

    private void authenticate() {
        String name = username.getText().toString().trim();
        String secret = password.getText().toString();
        // The name is trimmed but the password is not: "ab " becomes "ab", length 2, and is
        // refused before any request is sent.
        if (name.length() < 3 || secret.length() < 8) {
            message.setText("Saisissez un pseudo (3 caractères minimum) et un mot de passe (8 caractères minimum).");
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("username", name);
            body.put("password", secret);
        } catch (Exception ignored) {
            return;
        }
        message.setText("Connexion en cours…");
        api.post("/api/auth.php?action=" + (registering ? "register" : "login"), body, (response, error) -> {
            // The password is cleared whatever the outcome.
            password.setText("");
            // The session cookie is already stored by ApiClient before this callback runs, so
            // closing the screen is enough.
            if (error == null && response != null && response.optBoolean("authenticated")) finish();
            else message.setText(error != null ? error : "Connexion impossible.");
        });
    }

    /**
     * A clear "not authenticated" answer without error drops the stored token, while a network or
     * HTTP error keeps it and reports the error; both paths then show the form.
     */
    private void onSession(JSONObject response, String error) {
        if (error != null || response == null || !response.optBoolean("authenticated")) {
            if (error == null) api.clearSession();
            else message.setText("Compte momentanément indisponible : " + error);
            showForm();
            return;
        }
        JSONObject user = response.optJSONObject("user");
        showLoggedIn(user != null ? user.optString("username", "Mon compte") : "Mon compte");
    }

    private void showLoggedIn(String name) {
        // Keeps the first three children (back, title, message) and removes the rest; Math.max
        // avoids a negative count when fewer than three exist.
        page.removeViews(3, Math.max(0, page.getChildCount() - 3));
        message.setText("Connecté en tant que " + name + ". Votre session reste active sur cet appareil.");
        TextView title = Ui.label(this, "Préférences de lecture", Ui.tv(this) ? 24 : 19, Ui.WHITE, true);
        page.addView(title);
        preferencesPanel = new LinearLayout(this);
        preferencesPanel.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(12);
        lp.bottomMargin = dp(24);
        page.addView(preferencesPanel, lp);
        loadPreferences();
        TextView logout = Ui.button(this, "Se déconnecter", false);
        logout.setGravity(Gravity.CENTER);
        page.addView(logout, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The local session is cleared and the screen closed whatever the server answers to the
        // logout request.
        logout.setOnClickListener(v -> api.post("/api/auth.php?action=logout", new JSONObject(), (r, e) -> {
            api.clearSession();
            finish();
        }));
    }

    private void loadPreferences() {
        api.get("/api/user_sync.php?action=get_data", (response, error) -> {
            if (preferencesPanel == null) return;
            if (error != null || response == null) {
                preferencesPanel.addView(Ui.label(this, "Préférences indisponibles", 16, Ui.MUTED, false));
                return;
            }
            // A response without a preferences object leaves the panel empty with no message.
            preferences = response.optJSONObject("preferences");
            if (preferences != null) renderPreferences();
        });
    }

    private void renderPreferences() {
        // Rows are rebuilt from scratch so each row recomputes its shown value and its next value
        // from the current preferences.
        preferencesPanel.removeAllViews();
        preference("Audio des animés", "animeAudio", new String[]{"ja", "fr", "auto"}, new String[]{"Japonais", "Français", "Automatique"});
        preference("Sous-titres des animés", "animeSubtitles", new String[]{"off", "fr"}, new String[]{"FR forcés uniquement", "Français — Dialogues complets"});
        preference("Audio des films et séries", "standardAudio", new String[]{"fr", "original", "auto"}, new String[]{"Français", "Version originale", "Automatique"});
        preference("Sous-titres des films et séries", "standardSubtitles", new String[]{"off", "fr"}, new String[]{"FR forcés uniquement", "Français — Dialogues complets"});
        preference("Qualité préférée", "preferredQuality", new String[]{"auto", "1080p", "4k"}, new String[]{"Automatique", "1080p", "4K"});
        preference("Vitesse", "playbackSpeed", new String[]{"1", "1.25", "1.5", "2"}, new String[]{"1×", "1,25×", "1,5×", "2×"});
    }

    private void preference(String label, String key, String[] values, String[] names) {
        // An unknown or missing value shows as the first option. The row click then moves to the
        // second option, for example "auto" to "1080p".
        // A number read back as text ("2.0", "1.0") matches its option ("2", "1").
        String current = preferences.optString(key, values[0]).replaceAll("\\.0+$", "");
        int index = 0;
        for (int i = 0; i < values.length; i++) if (values[i].equals(current)) index = i;
        // The index wraps round: for speed, index 3 ("2") gives next 0 ("1").
        int next = (index + 1) % values.length;
        TextView row = Ui.button(this, label + "  ·  " + names[index] + "  ›", false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.bottomMargin = dp(8);
        preferencesPanel.addView(row, lp);
        row.setOnClickListener(v -> {
            JSONObject body = new JSONObject();
            JSONObject updated;
            try {
                // Works on a copy so preferences stays unchanged until the server confirms; a
                // failed save leaves the old values on screen.
                updated = new JSONObject(preferences.toString());
                // Speed is sent as a number, "1.25" becoming 1.25, and every other key as text.
                if ("playbackSpeed".equals(key)) updated.put(key, Double.parseDouble(values[next]));
                else updated.put(key, values[next]);
                body.put("preferences", updated);
            } catch (Exception ignored) {
                return;
            }
            // Disabled while the request runs so a second click cannot send an overlapping update.
            row.setEnabled(false);
            api.post("/api/user_sync.php?action=update_preferences", body, (response, error) -> {
                row.setEnabled(true);
                if (error == null && response != null && response.optBoolean("success")) {
                    preferences = updated;
                    renderPreferences();
                } else {
                    // Failures are reported in the header message, not in the panel.
                    message.setText(error != null ? error : "Impossible d'enregistrer les préférences.");
                }
            });
        });
    }
}
