/*
 * Checks the home screen built from the catalog. A film offered in two qualities appears as a
 * single entry whose subtitle joins both quality labels. Clicking that entry opens the detail page
 * with the group's ids, labels and image URLs as extras, and the detail page then offers both
 * qualities. Other tests check that the account button opens the account page while an update
 * button appears, and that a 500 answer's error text is shown. count walks the whole view tree so
 * duplicates can be counted.
 */
package fr.galdalio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeTest extends AppTest {
    @Test public void listsOneEntryPerTitleAndOpensItsPageWithBothQualities() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(home, "Le Phare des Brumes");
        // The two qualities of the film are one entry, 1080p first.
        View entry = (View) find(home, "Le Phare des Brumes").getParent().getParent();
        // Counted over the whole decor view, so a separate row for the 4K copy would make this 2.
        assertEquals(1, count(home.getWindow().getDecorView(), "Le Phare des Brumes"));
        assertNotNull(find(home, "2021  ·  1080p · WEB-DL · 4K · REMUX"));
        ImageView cover = (ImageView) ((ViewGroup) entry).getChildAt(0);
        waitUntil("jaquette", () -> cover.getDrawable() instanceof BitmapDrawable);

        // The click goes to the entry view rather than the title text, and it is that click that
        // starts the detail page.
        entry.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("phare-des-brumes-1080", intent.getStringExtra("id"));
        // Both variant ids and labels travel as parallel arrays in 1080p-then-4K order; the id
        // extra is the first variant.
        assertEquals(Arrays.asList("phare-des-brumes-1080", "phare-des-brumes-4k"), Arrays.asList(intent.getStringArrayExtra("variantIds")));
        assertEquals(Arrays.asList("1080p · WEB-DL", "4K · REMUX"), Arrays.asList(intent.getStringArrayExtra("variantLabels")));
        // The group's backdrop and cover are passed as separate extras alongside the variants.
        assertEquals("https://streaming.example/images/phare-backdrop.png", intent.getStringExtra("groupBackdrop"));
        assertEquals("https://streaming.example/images/phare-cover.png", intent.getStringExtra("groupCover"));

        // The home intent is reused unchanged, so the detail page is tested with exactly what the
        // home screen sends.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        waitFor(detail, "Qualité");
        assertNotNull(find(detail, "1080p · WEB-DL"));
        assertNotNull(find(detail, "4K · REMUX"));
    }

    @Test public void opensTheAccountAndShowsTheUpdateButton() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(home, "Mon compte");
        assertEquals(AccountActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // onResume asked the server, which offers a newer build.
        waitUntil("bouton de mise à jour", () -> find(home, "Mise à jour") != null);
    }

    @Test public void showsTheServerError() {
        // The stub makes the catalog call answer 500 with a JSON error, and the home page must
        // show the text from its error field.
        System.setProperty("stub.answer:/api/catalog", "500 {\"error\":\"Catalogue en maintenance\"}");
        try {
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(home, "Catalogue en maintenance");
        } finally {
            // Cleared in finally so later tests get the catalog again.
            System.clearProperty("stub.answer:/api/catalog");
        }
    }

    /**
     * Counts TextViews whose whole text equals text, recursing through every ViewGroup; for
     * example, two rows with the same title give 2.
     */
    private static int count(View view, String text) {
        int found = view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().equals(text) ? 1 : 0;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found += count(((ViewGroup) view).getChildAt(i), text);
        return found;
    }

}
