/*
 * Static helpers that read theme attributes. They read a colour or a theme resource from a
 * context's theme, build a derived theme with an overlay style, and read that theme's primary text
 * colour and a faded copy of it. Each TypedArray is recycled in a finally block, even when reading
 * throws.
 */
package com.lorrerel.joker;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and themes from theme attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return the colour held by a theme attribute of the context's theme
     */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            // A missing attribute gives 0, which is fully transparent black.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * @return the theme resource held by a theme attribute, or 0 if none
     */
    static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * @return a theme built from the given theme resource on top of the context's theme
     */
    static Resources.Theme resolveTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying first leaves the context's own theme unchanged; applyStyle with force set to
        // true lets the overlay replace values that are already set.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /**
     * @return the primary text colour of the theme, which its controls use when active
     */
    static int getTextColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * @return the active colour dimmed by the theme's disabled alpha
     */
    static int getInactiveColor(Resources.Theme theme, int activeColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        try {
            // The >>> shift keeps the alpha positive for colours with alpha above 127, which are
            // negative ints. With alpha 255 and the default 0.5, round(127.5) gives 128, so 0x80
            // is kept with the same RGB.
            int alpha = Math.round(a.getFloat(0, 0.5f) * (activeColor >>> 24));
            return (alpha << 24) | (activeColor & 0x00FFFFFF);
        } finally {
            a.recycle();
        }
    }
}
