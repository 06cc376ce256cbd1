package androidx.media3.ui;

import android.content.Context;
import android.graphics.Canvas;

import androidx.media3.common.text.Cue;

/** Placeholder signature; the implementation is being written. */
public final class DorianSkySubtitlePainter {
    public DorianSkySubtitlePainter(Context context) {}

    public void setOutlineWidth(float px) {}

    public void draw(Cue cue, CaptionStyleCompat style, float defaultTextSizePx, float cueTextSizePx,
            float bottomPaddingFraction, Canvas canvas, int left, int top, int right, int bottom) {}
}
