/*
 * Converts density-independent pixels to physical pixels; adding 0.5 before truncating rounds to
 * nearest, e.g. 10 dp at density 1.5 gives 15.
 */
package com.valnotor.machat.utils;

import android.content.Context;

public class DensityUtils {

    /** dp 转 px */
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
