/*
 * Styles a media3 SubtitleView as bold white outlined sans-serif text with no background, then
 * scales and raises it from a JSON settings object.
 */
package fr.galdalio.app;

import android.graphics.Color;
import android.graphics.Typeface;

import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import org.json.JSONObject;

final class SubtitleAppearance {
    static void apply(SubtitleView view, JSONObject settings) {
        apply(view);
        if (view == null) return;
        // The size multiplier is clamped to 0.75–1.75, so a stored 3.0 becomes 1.75 and the text
        // fraction is 0.047 × 1.75 ≈ 0.082.
        double size = Math.max(0.75, Math.min(1.75, settings.optDouble("subtitleSize", 1.0)));
        view.setFractionalTextSize(0.047f * (float) size);
        view.setBottomPaddingFraction("raised".equals(settings.optString("subtitlePosition", "bottom")) ? 0.2f : 0.07f);
    }

    static void apply(SubtitleView view) {
        if (view == null) return;
        view.setApplyEmbeddedStyles(false);
        view.setStyle(new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT,
                CaptionStyleCompat.EDGE_TYPE_OUTLINE, Color.BLACK, Typeface.create("sans-serif", Typeface.BOLD)));
        view.setFractionalTextSize(0.047f);
        view.setBottomPaddingFraction(0.07f);
    }
}
