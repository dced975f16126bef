package com.mm.neopanicguard.neopg.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size helpers. Sizes are in pixels of the current display configuration.
 */
public class DisplayMetricsUtility {

    private DisplayMetricsUtility() {
    }

    /**
     * The width in pixels of the display the context is shown on; 0 without a context.
     */
    public static int getDisplayWidth(Context context) {
        if (context == null) {
            return 0;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }
}
