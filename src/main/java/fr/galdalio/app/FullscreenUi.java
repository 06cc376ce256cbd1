/*
 * Hides the player window's status and navigation bars and lets a swipe show them for a moment
 * before they hide again.
 */
package fr.galdalio.app;

import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/** Plein écran du lecteur : barres système masquées, réaffichées un instant par un geste. */
final class FullscreenUi {
    static void apply(Window window) {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        // Without a controller the window keeps its bars as they are.
        if (controller == null) return;
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    private FullscreenUi() {}
}
