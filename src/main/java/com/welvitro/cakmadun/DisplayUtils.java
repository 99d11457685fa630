package com.welvitro.cakmadun;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen queries for the layout managers.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * True when the configuration's screen size is large or extra large.
     */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The display's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
