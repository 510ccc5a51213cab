package com.mivorio.dev722938.app819171;

import android.content.Context;

/**
 * The app's theme colour and the label that goes with it.
 */
public final class MivorioThemeColors {
    private MivorioThemeColors() {
    }

    public static int getDefault(Context context) {
        // colorPrimary as resolved in the given context's theme.
        return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }

    /**
     * The app has one theme, so every colour carries the app's own name.
     */
    public static String getLabel(Context context, int themeColor) {
        // themeColor is not read.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
