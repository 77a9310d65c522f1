// Stand-in for the XRefreshView library's com.andview.refreshview.utils.Utils (not served by the
// registry); only the member the app calls.
package com.andview.refreshview.utils;

import android.content.Context;

public class Utils {

    /**
     * Width of the screen in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
