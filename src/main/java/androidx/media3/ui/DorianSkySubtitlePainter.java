package androidx.media3.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import androidx.media3.common.text.Cue;

import java.util.Objects;

/** Draws one cue as outlined text (or a scaled bitmap), with an adjustable outline width. */
public final class DorianSkySubtitlePainter {

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();
    private float outlineWidth;

    // The layouts of the last text drawn, rebuilt only when the text, width, size, alignment or
    // typeface changes, since draw runs on every frame.
    private CharSequence lastText;
    private Layout.Alignment lastAlignment;
    private Typeface lastTypeface;
    private float lastSize;
    private int lastWidth;
    private StaticLayout fillLayout;
    private StaticLayout strokeLayout;

    public DorianSkySubtitlePainter(Context context) {
        // 2 dp until the caller sets its own width.
        outlineWidth = 2f * context.getResources().getDisplayMetrics().density;
    }

    public void setOutlineWidth(float px) {
        outlineWidth = Math.max(0f, px);
    }

    public void draw(Cue cue, CaptionStyleCompat style, float defaultTextSizePx, float cueTextSizePx,
            float bottomPaddingFraction, Canvas canvas, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        if (width <= 0 || height <= 0) return;
        if (cue.bitmap != null) {
            drawBitmap(cue, cue.bitmap, bottomPaddingFraction, canvas, left, top, width, height);
        } else if (!TextUtils.isEmpty(cue.text)) {
            float size = cueTextSizePx != Cue.DIMEN_UNSET ? cueTextSizePx : defaultTextSizePx;
            if (size > 0f) {
                drawText(cue, style, size, bottomPaddingFraction, canvas, left, top, right, bottom);
            }
        }
    }

    private void drawText(Cue cue, CaptionStyleCompat style, float size, float bottomPaddingFraction,
            Canvas canvas, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        // The stroke reaches half its width outside the glyphs; this margin keeps it in the box.
        float inset = outlineWidth / 2f;
        float boxWidth = cue.size != Cue.DIMEN_UNSET ? cue.size * width : width;
        int wrapWidth = (int) (boxWidth - 2f * inset);
        if (wrapWidth <= 0) return;
        Layout.Alignment alignment = cue.textAlignment != null
                ? cue.textAlignment : Layout.Alignment.ALIGN_CENTER;
        textPaint.setTypeface(style.typeface);
        textPaint.setTextSize(size);
        if (fillLayout == null || cue.text != lastText || wrapWidth != lastWidth || size != lastSize
                || alignment != lastAlignment || !Objects.equals(style.typeface, lastTypeface)) {
            lastText = cue.text;
            lastWidth = wrapWidth;
            lastSize = size;
            lastAlignment = alignment;
            lastTypeface = style.typeface;
            fillLayout = layout(cue.text, wrapWidth, alignment);
            // Colour spans would recolour the outline, so the stroke pass gets a copy without them;
            // other spans stay so both layouts have the same metrics.
            CharSequence plain = withoutColourSpans(cue.text);
            strokeLayout = plain == cue.text ? fillLayout : layout(plain, wrapWidth, alignment);
        }

        // Lines are placed inside wrapWidth by the alignment; [minLeft, maxRight] is the inked part.
        float minLeft = Float.MAX_VALUE;
        float maxRight = 0f;
        for (int i = 0; i < fillLayout.getLineCount(); i++) {
            minLeft = Math.min(minLeft, fillLayout.getLineLeft(i));
            maxRight = Math.max(maxRight, fillLayout.getLineRight(i));
        }
        // With a cue size the block is that whole box; otherwise it hugs the widest line.
        boolean sized = cue.size != Cue.DIMEN_UNSET;
        float blockWidth = sized ? wrapWidth : maxRight - minLeft;
        float contentOffset = sized ? 0f : minLeft;
        float blockHeight = fillLayout.getHeight();

        float blockLeft;
        if (cue.position != Cue.DIMEN_UNSET) {
            // An unset anchor follows the alignment: left text hangs from the position, and so on.
            int anchor = cue.positionAnchor != Cue.TYPE_UNSET ? cue.positionAnchor
                    : alignment == Layout.Alignment.ALIGN_NORMAL ? Cue.ANCHOR_TYPE_START
                    : alignment == Layout.Alignment.ALIGN_OPPOSITE ? Cue.ANCHOR_TYPE_END
                    : Cue.ANCHOR_TYPE_MIDDLE;
            blockLeft = anchored(left + cue.position * width, blockWidth, anchor);
        } else {
            blockLeft = left + (width - blockWidth) / 2f;
        }

        // The lowest a bottom cue may reach: the box's bottom less the caller's padding.
        float baseline = bottom - bottomPaddingFraction * height;
        float blockTop;
        if (cue.line != Cue.DIMEN_UNSET && cue.lineType == Cue.LINE_TYPE_FRACTION) {
            blockTop = anchored(top + cue.line * height, blockHeight, cue.lineAnchor);
        } else if (cue.line != Cue.DIMEN_UNSET && cue.lineType == Cue.LINE_TYPE_NUMBER) {
            // Line n counts text lines from the top (0 = first); -1 puts the last line just above
            // the bottom padding, -2 one line above, and so on.
            float lineHeight = fillLayout.getLineBottom(0) - fillLayout.getLineTop(0);
            blockTop = cue.line >= 0 ? top + cue.line * lineHeight
                    : baseline + (cue.line + 1) * lineHeight - blockHeight;
        } else {
            blockTop = baseline - blockHeight;
        }

        // Keeps the block (and its outline) inside the box; the top wins if it is too tall.
        blockLeft = Math.max(left + inset, Math.min(blockLeft, right - inset - blockWidth));
        blockTop = Math.max(top + inset, Math.min(blockTop, bottom - inset - blockHeight));

        int save = canvas.save();
        canvas.translate(blockLeft - contentOffset, blockTop);
        int windowColor = cue.windowColorSet ? cue.windowColor : style.windowColor;
        if (Color.alpha(windowColor) > 0) {
            boxPaint.setColor(windowColor);
            canvas.drawRect(contentOffset - inset, -inset, contentOffset + blockWidth + inset,
                    blockHeight + inset, boxPaint);
        }
        if (Color.alpha(style.backgroundColor) > 0) {
            boxPaint.setColor(style.backgroundColor);
            for (int i = 0; i < fillLayout.getLineCount(); i++) {
                canvas.drawRect(fillLayout.getLineLeft(i) - inset, fillLayout.getLineTop(i),
                        fillLayout.getLineRight(i) + inset, fillLayout.getLineBottom(i), boxPaint);
            }
        }
        // Both layouts share textPaint, so it is switched between the two passes.
        if (outlineWidth > 0f && Color.alpha(style.edgeColor) > 0) {
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeJoin(Paint.Join.ROUND);
            textPaint.setStrokeWidth(outlineWidth);
            textPaint.setColor(style.edgeColor);
            strokeLayout.draw(canvas);
        }
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(style.foregroundColor);
        fillLayout.draw(canvas);
        canvas.restoreToCount(save);
    }

    private void drawBitmap(Cue cue, Bitmap bitmap, float bottomPaddingFraction, Canvas canvas,
            int left, int top, int width, int height) {
        if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) return;
        float aspect = (float) bitmap.getWidth() / bitmap.getHeight();
        // Width from size, else from bitmapHeight and the aspect ratio, else the bitmap's own.
        float w = cue.size != Cue.DIMEN_UNSET ? cue.size * width
                : cue.bitmapHeight != Cue.DIMEN_UNSET ? cue.bitmapHeight * height * aspect
                : bitmap.getWidth();
        float h = cue.bitmapHeight != Cue.DIMEN_UNSET ? cue.bitmapHeight * height : w / aspect;
        // Without a position it is centred; without a line it sits above the bottom padding.
        float x = cue.position != Cue.DIMEN_UNSET
                ? anchored(left + cue.position * width, w, cue.positionAnchor)
                : left + (width - w) / 2f;
        float y = cue.line != Cue.DIMEN_UNSET
                ? anchored(top + cue.line * height, h, cue.lineAnchor)
                : top + height - bottomPaddingFraction * height - h;
        rect.set(x, y, x + w, y + h);
        canvas.drawBitmap(bitmap, null, rect, bitmapPaint);
    }

    /** The start of a span of the given length whose anchor (start when unset) is at point. */
    private static float anchored(float point, float length, int anchor) {
        return anchor == Cue.ANCHOR_TYPE_END ? point - length
                : anchor == Cue.ANCHOR_TYPE_MIDDLE ? point - length / 2f : point;
    }

    private StaticLayout layout(CharSequence text, int width, Layout.Alignment alignment) {
        return StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, width)
                .setAlignment(alignment)
                .build();
    }

    private static CharSequence withoutColourSpans(CharSequence text) {
        if (!(text instanceof Spanned)) return text;
        Spanned spanned = (Spanned) text;
        Object[] foreground = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class);
        Object[] background = spanned.getSpans(0, spanned.length(), BackgroundColorSpan.class);
        if (foreground.length == 0 && background.length == 0) return text;
        SpannableString copy = new SpannableString(text);
        for (Object span : foreground) copy.removeSpan(span);
        for (Object span : background) copy.removeSpan(span);
        return copy;
    }
}
