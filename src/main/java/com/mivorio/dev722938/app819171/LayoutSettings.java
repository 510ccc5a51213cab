package com.mivorio.dev722938.app819171;

import android.content.Context;

/**
 * Layout choices read from resources: whether lists are shown as a grid, and the grid's width.
 */
public final class LayoutSettings {

    private LayoutSettings() {
    }

    /**
     * Read from resources on every call, so the value follows the current configuration's
     * qualifiers.
     */
    public static boolean usesGridLayout(Context context) {
        return context.getResources().getBoolean(R.bool.use_grid_layout);
    }

    /** The grid width in pixels. */
    public static int getGridWidth(Context context) {
        // getDimensionPixelSize rounds to whole pixels and keeps a non-zero size at one pixel or
        // more.
        return context.getResources().getDimensionPixelSize(R.dimen.grid_width);
    }
}
