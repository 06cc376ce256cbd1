/*
 * Opens the home screen under Robolectric at a 1280x720 landscape mdpi size. It waits for the
 * catalogue to load, then tries to wait until every image has a drawable. It then prints the
 * visible texts and saves a PNG of the window. A failed cover wait, which shows up as an
 * AssertionError, only prints a note, so the print and the capture still run.
 */
package fr.galdalio.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: the stub server and the home screen under Robolectric, the app's
 * host here. Prints the texts on the screen and saves it as target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartApp extends AppTest {
    @Test public void home() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = home.getWindow().getDecorView();
        // The catalogue counts as loaded once find no longer returns a view for the loading text.
        waitUntil("catalogue", () -> find(home, "Chargement du catalogue") == null);
        try { waitUntil("jaquettes", () -> covers(screen)); } catch (AssertionError slow) { System.out.println("(jaquettes non chargées)"); }
        print(screen);
        // The bitmap takes the decor view's laid-out size, and the NATIVE graphics mode is what
        // lets draw put real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/home.png");
        // PNG is lossless, so the quality argument of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Capture d'écran : " + png.getAbsolutePath());
    }

    /**
     * Returns true when every ImageView in the tree has a drawable. A leaf that is not an
     * ImageView counts as done, so a screen without images passes at once.
     */
    private static boolean covers(View view) {
        if (view instanceof ImageView) return ((ImageView) view).getDrawable() != null;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            if (!covers(((ViewGroup) view).getChildAt(i))) return false;
        return true;
    }

    private static void print(View view) {
        // A hidden or gone view is skipped along with its whole subtree, so only texts a user
        // could see are printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
