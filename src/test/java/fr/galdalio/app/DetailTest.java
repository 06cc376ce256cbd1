/*
 * Drives the detail page under Robolectric: each test builds a DetailActivity from an intent that
 * carries an id and, optionally, variant arrays. It then waits for texts to appear, clicks
 * labelled views and checks the intent the page starts next. playsIn carries that intent on into a
 * PlayerActivity and waits for a given text there, so the film and series flows are checked
 * through to playback. Some tests replace a server answer with a system property keyed by the API
 * path and clear it in a finally block. The favorites test reads two preference files and signs up
 * partway through.
 */
package fr.galdalio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class DetailTest extends AppTest {
    /**
     * setup() runs create, start and resume before the page is returned. Variant labels are
     * attached only when variant ids are given, and they are always the same two labels, so
     * callers must pass ids in 1080p-then-4K order, as switchesQuality does.
     */
    private static DetailActivity open(String id, String... variants) {
        Intent intent = new Intent().putExtra("id", id);
        if (variants.length > 0) intent.putExtra("variantIds", variants).putExtra("variantLabels", new String[]{"1080p · WEB-DL", "4K · REMUX"});
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    /** Play opens the player with the item's extras; the player stays open and plays. */
    private static void playsIn(DetailActivity page, String button, String status) {
        click(page, button);
        // getNextStartedActivity takes the next recorded start from the shadow's queue, so this
        // reads the intent produced by the click.
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        // The status view's text must equal status exactly; a view merely being found is not
        // enough.
        waitUntil("lecture", 20, () -> find(player.get(), status) != null && find(player.get(), status).getText().toString().equals(status));
        assertFalse(player.get().isFinishing());
        // Tears the player down so its playback does not carry on past this helper.
        player.pause().stop().destroy();
    }

    @Test public void showsAFilmAndPlaysIt() {
        DetailActivity page = open("phare-des-brumes-1080");
        waitFor(page, "Le Phare des Brumes");
        assertNotNull(find(page, "FILM"));
        assertNotNull(find(page, "2021  ·  1080p WEB-DL  ·  Français, Japonais  ·  ★ 7.4"));
        assertNotNull(find(page, "Sur une île bretonne"));
        View content = ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // The hero image is child 0 of the FrameLayout at index 1 inside the first child of the
        // content root; this index chain breaks if the detail layout is reordered.
        ImageView hero = (ImageView) ((FrameLayout) ((ViewGroup) ((ViewGroup) content).getChildAt(0)).getChildAt(1)).getChildAt(0);
        // A BitmapDrawable means the image load has completed and been set on the view.
        waitUntil("image", () -> hero.getDrawable() instanceof BitmapDrawable);

        playsIn(page, "Regarder", "Lecture");
    }

    @Test public void showsASeriesSeasonsAndPlaysAnEpisode() {
        DetailActivity page = open("veilleurs-du-canal");
        waitFor(page, "Statut : En cours");
        assertNotNull(find(page, "SÉRIE"));
        assertNotNull(find(page, "E3  ·  La Crue"));
        // Switching season replaces the episode list: season 2's first episode appears and season
        // 1's "La Crue" disappears.
        click(page, "Saison 2");
        waitFor(page, "E1  ·  Le Retour du courant");
        assertNull(find(page, "La Crue"));
        click(page, "E2  ·  Contre-courant");
        // The episode click's intent is taken off the queue here, before playsIn clicks again, so
        // the two starts are not confused.
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(2, intent.getIntExtra("season", 0));
        assertEquals(2, intent.getIntExtra("episode", 0));
        assertEquals("serie", intent.getStringExtra("kind"));
        // Season 2 is still selected, so "first episode" plays S2E1, "Le Retour du courant", not
        // season 1's.
        playsIn(page, "Lire le premier épisode", "Le Retour du courant");
    }

    @Test public void reportsUnknownAndBadIdsAndUnusableVideos() throws Exception {
        waitFor(open("titre-inconnu"), "Titre introuvable");
        // An id that looks like a path makes the page finish at once instead of loading.
        assertTrue(open("../secret").isFinishing());

        String path = "stub.answer:/api/catalog/lien-externe";
        // The stubbed item's only player is an external embed URL, which the page cannot play.
        System.setProperty(path, "200 " + new JSONObject().put("id", "lien-externe").put("title", "Lien externe")
                .put("players", new JSONArray().put(new JSONObject().put("embedUrl", "https://ailleurs.example/v/1"))));
        try {
            DetailActivity page = open("lien-externe");
            waitFor(page, "Regarder");
            click(page, "Regarder");
            // Play then shows a toast and starts no activity.
            assertEquals("Vidéo indisponible", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(page).getNextStartedActivity());
        } finally {
            // Cleared in finally so the stubbed answer cannot leak into later tests, even if an
            // assertion fails.
            System.clearProperty(path);
        }
    }

    @Test public void togglesFavoritesLocallyThenOnTheServer() throws Exception {
        DetailActivity page = open("derniere-escale");
        waitFor(page, "♡  Ma liste");
        click(page, "Ma liste");
        assertNotNull(find(page, "♥  Dans ma liste"));
        // While signed out, the toggle is written under the item id to both the favorites_local
        // and tv-favorites preference files.
        assertTrue(app.getSharedPreferences("favorites_local", Context.MODE_PRIVATE).getBoolean("derniere-escale", false));
        assertTrue(app.getSharedPreferences("tv-favorites", Context.MODE_PRIVATE).getBoolean("derniere-escale", false));
        // A freshly opened page shows the filled heart, so the state is read back from the device.
        waitFor(open("derniere-escale"), "♥  Dans ma liste");

        // After signUp, the page starts from an empty heart, so the signed-out local flag is not
        // shown for the account.
        signUp();
        page = open("derniere-escale");
        waitFor(page, "♡  Ma liste");
        click(page, "Ma liste");
        DetailActivity signedIn = page;
        waitFor(signedIn, "♥  Dans ma liste");
        // A new page shows the filled heart again, which shows the toggle was kept for the
        // signed-in user.
        waitFor(open("derniere-escale"), "♥  Dans ma liste");
    }

    @Test public void switchesQuality() {
        // The first variant id matches the opened id, so the page starts on 1080p.
        DetailActivity page = open("phare-des-brumes-1080", "phare-des-brumes-1080", "phare-des-brumes-4k");
        waitFor(page, "2021  ·  1080p WEB-DL");
        click(page, "4K · REMUX");
        waitFor(page, "2021  ·  4K REMUX");
        click(page, "Regarder");
        // After switching to 4K, Play sends the 4K id as mediaId, not the id the page was opened
        // with.
        assertEquals("phare-des-brumes-4k", shadowOf(page).getNextStartedActivity().getStringExtra("mediaId"));
    }
}
