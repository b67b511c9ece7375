/*
 * Reads single colour attributes from a theme through colorAttr, which supplies a fallback when a
 * value is unset. A caller can resolve the style an attribute names with themeResId, build a theme
 * from it with obtainTheme, and read that theme's active and inactive colours.
 */
package com.brametix.ringtonesmobilelegends;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours from the activity theme and from the style its toolbar_theme attribute names. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour a theme attribute of the context holds, 0 when unset. */
    public static int resolveColor(Context context, int attr) {
        return colorAttr(context.getTheme(), attr, 0);
    }

    /** The resource id a theme attribute of the context refers to (such as a style), 0 when unset. */
    public static int themeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs set to true follows references, so an attribute that points at a style gives
        // that style's id. An attribute the theme lacks gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A theme made of the given style alone. */
    public static Resources.Theme obtainTheme(Context context, int styleResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // The new theme starts empty, so the result holds this style's values and none of the
        // context's.
        theme.applyStyle(styleResId, true);
        return theme;
    }

    /** The theme's primary text colour (active controls), white when unset. */
    public static int colorOf(Resources.Theme theme) {
        return colorAttr(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The theme's secondary text colour (inactive indicators), or the active colour when unset. */
    public static int inactiveColorOf(Resources.Theme theme, int activeColor) {
        return colorAttr(theme, android.R.attr.textColorSecondary, activeColor);
    }

    private static int colorAttr(Resources.Theme theme, int attr, int fallback) {
        // The attribute array has one element, so the value sits at index 0. getColor returns the
        // fallback when the theme does not define the attribute.
        TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            // A TypedArray must be recycled after use, and the finally block does so even when
            // getColor throws.
            values.recycle();
        }
    }
}
