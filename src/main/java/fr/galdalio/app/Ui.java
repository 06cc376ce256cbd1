/*
 * Shared colors and small view builders for screens built in code. dp converts density-independent
 * units, background makes rounded fills, and button combines them into a focusable pill whose look
 * follows focus.
 */
package fr.galdalio.app;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

final class Ui {
    static final int BG = Color.rgb(16, 16, 18);
    static final int PANEL = Color.rgb(38, 38, 41);
    static final int BLUE = Color.rgb(100, 168, 255);
    static final int WHITE = Color.rgb(245, 245, 247);
    static final int MUTED = Color.rgb(161, 161, 166);

    /**
     * The TV layout applies for the tv build flavor or when the device reports television UI mode.
     */
    static boolean tv(Context context) {
        return "tv".equals(BuildConfig.FLAVOR) || (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    static int dp(Context context, float value) {
        // The value is rounded to the nearest pixel, so at density 2.0, 9 dp gives 18 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable background(int color, int radius, Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radius));
        return drawable;
    }

    static TextView label(Context context, String text, float size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }

    static TextView button(Context context, String text, boolean active) {
        // Active buttons invert to dark text on white, and TV uses larger text: 19 sp versus 15
        // sp.
        TextView view = label(context, text, tv(context) ? 19f : 15f, active ? BG : WHITE, true);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(context, 18), dp(context, 12), dp(context, 18), dp(context, 12));
        view.setBackground(background(active ? WHITE : PANEL, 9, context));
        view.setClickable(true);
        view.setFocusable(true);
        // On focus the button scales to 107% over 120 ms, rises from 2 to 15 dp elevation and
        // gains a 2 dp border, blue on an active button and white otherwise. A new drawable is
        // built on each change, and losing focus restores the plain fill.
        view.setOnFocusChangeListener((element, focused) -> {
            element.animate().scaleX(focused ? 1.07f : 1f).scaleY(focused ? 1.07f : 1f)
                    .setDuration(120).start();
            element.setElevation(dp(context, focused ? 15f : 2f));
            if (focused) {
                GradientDrawable border = background(active ? WHITE : PANEL, 9, context);
                border.setStroke(dp(context, 2), active ? BLUE : WHITE);
                element.setBackground(border);
            } else {
                element.setBackground(background(active ? WHITE : PANEL, 9, context));
            }
        });
        return view;
    }

    private Ui() {}
}
