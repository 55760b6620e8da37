/*
 * Holds the brand colour constants and builds drawables and views in code. Sizes are given in dp
 * or sp and converted with the display metrics of the passed context. Button and text factories
 * apply the shared typeface, sizing and colour defaults.
 */
package com.valrodex.onebuzz;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

/** Brand palette and view factories used by the app screens. */
final class Ui {
    private Ui() {}

    // Brand palette.
    static final int BRAND = 0xFFFF4B4B;
    /**
     * BRAND_1 and BRAND_2 are the two end colours of brandGradient.
     */
    static final int BRAND_1 = 0xFFFF7A2F;
    static final int BRAND_2 = 0xFFFF2E63;
    static final int BRAND_TEXT = 0xFFE5334F;
    static final int INK = 0xFF0E1726;
    static final int MUTED = 0xFF5B6478;

    /**
     * Converts dp to whole pixels, rounding to nearest; at density 2.75, 60 dp becomes 165 px and
     * 4 dp becomes 11 px.
     */
    static int dp(Context c, float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                c.getResources().getDisplayMetrics()));
    }

    /**
     * The gradient runs from BRAND_1 at the top-left to BRAND_2 at the bottom-right.
     */
    static GradientDrawable brandGradient() {
        return new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{BRAND_1, BRAND_2});
    }

    static GradientDrawable rounded(Context c, int color, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    static GradientDrawable outlined(Context c, int stroke, float widthDp,
            float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(Color.TRANSPARENT);
        // The stroke width is converted from dp, and the fill is transparent so only the border
        // shows.
        d.setStroke(dp(c, widthDp), stroke);
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    /**
     * Unlike the other helpers, this takes a pixel width. A width of 0 or less skips the stroke
     * and gives a plain filled oval.
     */
    static GradientDrawable oval(int fill, int stroke, int strokeWidthPx) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(fill);
        if (strokeWidthPx > 0) {
            d.setStroke(strokeWidthPx, stroke);
        }
        return d;
    }

    static Drawable withRipple(Context c, Drawable content, int rippleColor,
            float radiusDp) {
        // The white rounded rectangle is the ripple mask; only its shape is used, clipping the
        // ripple to the same corner radius as the content.
        return new RippleDrawable(ColorStateList.valueOf(rippleColor),
                content, rounded(c, Color.WHITE, radiusDp));
    }

    static TextView text(Context c, CharSequence s, float sp, int color,
            boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        // Sizes in sp follow the user's font scale.
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        if (bold) {
            t.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        }
        return t;
    }

    static Button button(Context c, CharSequence label, int textColor,
            Drawable bg) {
        Button b = new Button(c);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextColor(textColor);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        b.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        // Removing the state list animator and elevation drops the default pressed lift and
        // shadow, so only the supplied background shows.
        b.setStateListAnimator(null);
        b.setElevation(0);
        b.setBackground(bg);
        // A minimum of 60 dp keeps a large touch target even with short labels.
        b.setMinHeight(dp(c, 60));
        b.setGravity(Gravity.CENTER);
        return b;
    }
}
