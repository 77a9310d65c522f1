/*
 * Static helpers that read device state from a Context: whether a network is connected or
 * connecting, and the screen height in pixels.
 */
package com.valnotor.machat.server.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CommonUtils {

    /**
     * 检查网络连接情况
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // With no active network, ni is null and the method reports not connected.
        return (ni != null && ni.isConnectedOrConnecting());
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
