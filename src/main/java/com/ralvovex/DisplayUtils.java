package com.ralvovex;

import android.content.Context;

final class DisplayUtils {

    /**
     * A screen whose smallest side is at least 600dp is a tablet's.
     */
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The preferred grid item width, in pixels.
     */
    static int getGridItemWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_item_width);
    }
}
