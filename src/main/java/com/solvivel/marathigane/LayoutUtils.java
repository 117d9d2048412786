/*
 * Static accessors for grid settings; values can vary by resource qualifier, so each call reads
 * them from the given context.
 */
package com.solvivel.marathigane;

import android.content.Context;

/**
 * Layout settings from resources: whether grids fit their column count to the view's width, and
 * the width that the given count is meant for.
 */
public final class LayoutUtils {
    private LayoutUtils() {
    }

    public static boolean isAutoFitEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.grid_auto_fit);
    }

    public static int getReferenceWidth(Context context) {
        return context.getResources().getInteger(R.integer.grid_reference_width);
    }
}
