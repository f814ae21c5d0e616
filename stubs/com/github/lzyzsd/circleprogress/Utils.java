/*
 * Stand-in for com.github.lzyzsd:circleprogress (not served by any registry here): only the members
 * the app calls.
 */
package com.github.lzyzsd.circleprogress;

import android.content.res.Resources;

/** Unit conversions. */
public final class Utils {
    private Utils() {}

    public static float dp2px(Resources resources, float dp) {
        return dp * resources.getDisplayMetrics().density;
    }

    public static float sp2px(Resources resources, float sp) {
        return sp * resources.getDisplayMetrics().scaledDensity;
    }
}
