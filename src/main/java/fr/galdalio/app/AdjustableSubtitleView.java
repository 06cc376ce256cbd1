/*
 * Draws subtitle cues with a size, outline width and position chosen by the user, replacing each
 * text cue's own styling with one fixed bold white outlined style. setCues keeps the raw list in
 * original and builds an adjusted list. apply reads the preference values and re-runs setCues on
 * original, so new settings reach cues already on screen. onDraw gives each adjusted cue the
 * painter at the same index.
 */
package fr.galdalio.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.view.View;

import androidx.media3.common.text.Cue;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.DorianSkySubtitlePainter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/** Rendu des sous-titres avec taille, contour et position réglables. */
final class AdjustableSubtitleView extends View {

    private final List<DorianSkySubtitlePainter> painters = new ArrayList<>();
    private List<Cue> original = Collections.emptyList();
    private List<Cue> cues = Collections.emptyList();
    private float size = 1f;
    private int outline = 2;
    private String position = "bottom";
    private final CaptionStyleCompat style = new CaptionStyleCompat(
            Color.WHITE,
            Color.TRANSPARENT,
            Color.TRANSPARENT,
            CaptionStyleCompat.EDGE_TYPE_OUTLINE,
            Color.BLACK,
            Typeface.create("sans-serif", Typeface.BOLD)
    );

    AdjustableSubtitleView(Context context) {
        super(context);
        setFocusable(false);
        setClickable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void apply(JSONObject preferences) {
        // Clamped to 0.75..1.75, so 2.5 becomes 1.75 and a missing key gives 1.0.
        size = (float) Math.max(0.75, Math.min(1.75, preferences.optDouble("subtitleSize", 1.0)));
        // Clamped to 1..4, so 0 becomes 1.
        outline = Math.max(1, Math.min(4, preferences.optInt("subtitleOutline", 2)));
        position = preferences.optString("subtitlePosition", "bottom");
        setCues(original);
    }

    void setCues(List<Cue> value) {
        original = value == null ? Collections.emptyList() : value;
        List<Cue> adjusted = new ArrayList<>();
        for (Cue cue : original) {
            // Bitmap cues pass through untouched.
            if (cue.bitmap != null) { adjusted.add(cue); continue; }
            Cue.Builder builder = cue.buildUpon()
                    .clearWindowColor()
                    .setTextSize(Cue.DIMEN_UNSET, Cue.TYPE_UNSET);
            // Removes character spans such as colors or bold runs, keeping only the text.
            if (cue.text instanceof Spanned) {
                SpannableString spannable = new SpannableString(cue.text);
                for (CharacterStyle span : spannable.getSpans(0, spannable.length(), CharacterStyle.class)) {
                    spannable.removeSpan(span);
                }
                builder.setText(spannable);
            }
            // "bottom" keeps the cue's own line; "top" places it at 8% of the height anchored by
            // its top edge; any other value, such as "raised", places it at 80% anchored by its
            // bottom edge.
            if (!"bottom".equals(position)) {
                builder.setLine("top".equals(position) ? 0.08f : 0.80f, Cue.LINE_TYPE_FRACTION)
                        .setLineAnchor("top".equals(position)
                                ? Cue.ANCHOR_TYPE_START
                                : Cue.ANCHOR_TYPE_END);
            }
            adjusted.add(builder.build());
        }
        cues = adjusted;
        while (painters.size() < cues.size()) painters.add(new DorianSkySubtitlePainter(getContext()));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Text height is 4.7% of the inner height times size: 1000px at size 1.5 gives 70.5px.
        float height = (getHeight() - getPaddingTop() - getPaddingBottom()) * 0.047f * size;
        // Skips drawing before layout, when the height is still zero.
        if (height <= 0f) return;
        for (int i = 0; i < cues.size(); i++) {
            DorianSkySubtitlePainter painter = painters.get(i);
            // Outline in pixels, e.g. 2 × 1.0 × density 3 gives 6px.
            painter.setOutlineWidth(outline * size * getResources().getDisplayMetrics().density);
            painter.draw(cues.get(i), style, height, Cue.DIMEN_UNSET,
                    "raised".equals(position) ? 0.20f : 0.07f, canvas,
                    getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                    getHeight() - getPaddingBottom());
        }
    }
}
