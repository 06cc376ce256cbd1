/*
 * Robolectric tests of AccountActivity against the stub server. They cover the name check, account
 * creation, a wrong password, a stored session the server rejects, preference cycling and logout.
 * Each test opens a fresh screen, fills the fields found by their hint through field(), and drives
 * it with AppTest's click and wait helpers. Success is judged by the activity finishing and by the
 * token in SessionStore or the session in ApiClient.
 */
package fr.galdalio.app;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountTest extends AppTest {
    private AccountActivity open() { return Robolectric.buildActivity(AccountActivity.class).setup().get(); }

    /**
     * Depth-first search of the view tree for the EditText whose hint equals hint exactly; null if
     * there is none.
     */
    private static EditText field(View view, String hint) {
        if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) return (EditText) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }

    private static void type(AccountActivity screen, String name, String password) {
        // Both lookups expect the fields to exist; a missing hint fails with a
        // NullPointerException.
        field(screen.getWindow().getDecorView(), "Pseudo").setText(name);
        field(screen.getWindow().getDecorView(), "Mot de passe").setText(password);
    }

    @Test public void refusesShortNamesThenCreatesTheAccount() {
        AccountActivity screen = open();
        type(screen, "ab", "motdepasse");
        click(screen, "Se connecter");
        // A two-letter name is refused on the screen itself, so no session comes into being.
        assertNotNull("rien n'est envoyé", find(screen, "Saisissez un pseudo (3 caractères minimum)"));
        assertFalse(ApiClient.get(app).hasSession());

        // nanoTime keeps the name unique on the shared stub server from one run to the next.
        String name = "nouveau" + System.nanoTime();
        type(screen, name, "motdepasse");
        click(screen, "Créer un compte");
        click(screen, "Créer mon compte");
        waitUntil("fermeture", screen::isFinishing);
        assertFalse(new SessionStore(app).token().isEmpty());
    }

    @Test public void signInShowsTheServerErrorThenSucceeds() throws Exception {
        String name = signUp();
        // Drops the session signUp created, so the screen opens signed out.
        ApiClient.get(app).clearSession();
        AccountActivity screen = open();
        type(screen, name, "mauvaismotdepasse");
        click(screen, "Se connecter");
        waitFor(screen, "Pseudo ou mot de passe incorrect.");
        type(screen, name, "motdepasse");
        click(screen, "Se connecter");
        waitUntil("fermeture", screen::isFinishing);
        assertTrue(ApiClient.get(app).hasSession());
    }

    @Test public void checksTheStoredSession() throws Exception {
        String name = signUp();
        waitFor(open(), "Connecté en tant que " + name);

        // The server refuses this token, so the screen must drop it and fall back to the sign-in
        // form.
        new SessionStore(app).save("jeton-refuse");
        AccountActivity screen = open();
        waitUntil("jeton abandonné", () -> !ApiClient.get(app).hasSession());
        assertNotNull(find(screen, "Se connecter"));
    }

    @Test public void cyclesAPreferenceThenLogsOut() throws Exception {
        signUp();
        // Speed is set to 1.5 on the server first, so a click moves it to 2× and the next one to
        // 1×.
        call("/api/user_sync.php?action=update_preferences", new JSONObject("{preferences:{playbackSpeed:1.5}}"));
        AccountActivity screen = open();
        waitFor(screen, "Qualité préférée  ·  Automatique");
        click(screen, "Qualité préférée");
        waitFor(screen, "Qualité préférée  ·  1080p");
        // The server copy is read back, not just the label, to show that the change was saved.
        assertEquals("1080p", call("/api/user_sync.php?action=get_data", null).optJSONObject("preferences").optString("preferredQuality"));
        click(screen, "Vitesse");
        waitFor(screen, "Vitesse  ·  2×");
        click(screen, "Vitesse");
        waitFor(screen, "Vitesse  ·  1×");
        assertEquals(1.0, call("/api/user_sync.php?action=get_data", null).optJSONObject("preferences").optDouble("playbackSpeed"), 0);

        // The stub.answer property sets the stub server's reply for that path, here a 500 with an
        // error; it is cleared in finally so later tests get normal answers.
        System.setProperty("stub.answer:/api/user_sync.php?action=update_preferences", "500 {\"error\":\"Enregistrement refusé\"}");
        try {
            click(screen, "Vitesse");
            waitFor(screen, "Enregistrement refusé");
            // After the failed save the label keeps its previous value, 1×.
            assertNotNull(find(screen, "Vitesse  ·  1×"));
        } finally {
            System.clearProperty("stub.answer:/api/user_sync.php?action=update_preferences");
        }

        click(screen, "Se déconnecter");
        waitUntil("fermeture", screen::isFinishing);
        // Logout must empty the stored token as well as close the screen.
        assertTrue(new SessionStore(app).token().isEmpty());
    }
}
