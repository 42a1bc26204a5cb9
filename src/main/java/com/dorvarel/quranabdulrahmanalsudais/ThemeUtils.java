/*
 * Builds a theme from the context's theme with an overlay style laid over it, and reads single
 * colour attributes from that theme. A caller gets a Theme from obtainTheme and passes it to the
 * colour getters, which all go through getColor. resolveAttribute works on the context's own theme
 * and returns the resource an attribute points at.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours from a theme overlay such as the screen's toolbar theme. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme points at, 0 when it has none. */
    static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, the lookup follows references through to the final value; an
        // attribute the theme does not define makes it return false.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The context's theme with the style themeRes laid over it. */
    static Resources.Theme obtainTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying the context's theme first keeps all of its attributes, so applyStyle with force
        // true overrides only the ones the overlay sets.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The theme's colorPrimary. */
    static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, android.support.v7.appcompat.R.attr.colorPrimary, 0);
    }

    /** The theme's colorAccent, or fallback. */
    static int getSecondaryColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.support.v7.appcompat.R.attr.colorAccent, fallback);
    }

    /** The theme's primary text colour. */
    static int getTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
        try {
            // The fallback is used when the theme does not define the attribute; getPrimaryColor
            // and getTextColor pass 0.
            return values.getColor(0, fallback);
        } finally {
            // Recycling in finally returns the TypedArray to the framework even when getColor
            // throws.
            values.recycle();
        }
    }
}
