package com.mivorio.dev722938.app819171;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * Returns the colour the theme attribute holds, or 0 when the theme does not set it.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute pointing at another attribute or
        // resource ends at its final value.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A colour given as a resource, for example a selector, yields its default colour; a
        // literal colour sits in data. A theme colour of 0, fully transparent black, can't be told
        // apart from an unset one.
        if (value.resourceId != 0) {
            return context.getResources().getColorStateList(value.resourceId).getDefaultColor();
        }
        return value.data;
    }

    /**
     * Returns the resource id (for example a style) the theme attribute refers to, or 0.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing false stops at the attribute's own reference, so the style id itself comes back
        // and not what it resolves to.
        if (context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /**
     * Returns a context whose theme is the given style laid over the context's theme.
     */
    public static Context resolveTheme(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    public static int getPrimaryColor(Context themed) {
        return getAttrColor(themed, R.attr.colorPrimary);
    }

    /**
     * The colour for controls that are off: the theme's secondary text colour, or the given colour
     * at half strength when the theme has none.
     */
    public static int getSecondaryColor(Context themed, int color) {
        int secondary = getAttrColor(themed, android.R.attr.textColorSecondary);
        if (secondary == 0) {
            // Keeps the RGB bits and sets alpha to 0x80; 0xFF2196F3 becomes 0x802196F3.
            secondary = (color & 0x00ffffff) | 0x80000000;
        }
        return secondary;
    }
}
