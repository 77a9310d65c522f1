/*
 * Runs a caller-supplied job off the main thread and reports its outcome on the main thread.
 * request can first check connectivity, then starts a new thread that calls the listener's
 * doInBackground. Its return value goes to onSuccess, and an exception goes to onFailure with a
 * negative state code; both are posted through a Handler on the main Looper. One instance is
 * shared and holds the application context.
 */
package com.valnotor.machat.server.network.async;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.valnotor.machat.server.network.http.HttpException;

/**
 * 异步请求：doInBackground 在子线程执行，结果回到主线程的 onSuccess / onFailure
 */
public class AsyncTaskManager {

    /** 请求时没有网络 */
    public static final int HTTP_NULL_CODE = -400;

    /** 网络请求失败（HttpException） */
    public static final int HTTP_ERROR_CODE = -200;

    /** 其他异常（如返回内容解析失败） */
    public static final int REQUEST_ERROR_CODE = -999;

    private static AsyncTaskManager instance;

    private final Context mContext;
    /**
     * Bound to the main Looper, so every callback posted here runs on the UI thread, whichever
     * thread called request.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private AsyncTaskManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized AsyncTaskManager getInstance(Context context) {
        if (instance == null) {
            instance = new AsyncTaskManager(context);
        }
        return instance;
    }

    /**
     * 发起请求，可以在任意线程调用
     *
     * @param requestCode    请求码，原样交给回调
     * @param isCheckNetwork 为 true 时没有网络直接 onFailure(HTTP_NULL_CODE)
     */
    public void request(final int requestCode, boolean isCheckNetwork, final OnDataListener listener) {
        if (isCheckNetwork && !isNetworkConnected()) {
            // Posted rather than called directly, so onFailure arrives later on the main thread
            // even when request runs there.
            postFailure(requestCode, HTTP_NULL_CODE, null, listener);
            return;
        }
        // A fresh thread per request; nothing here pools, limits or cancels them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The parameter argument is always null here.
                    final Object result = listener.doInBackground(requestCode, null);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(requestCode, result);
                        }
                    });
                } catch (HttpException e) {
                    // HttpException is caught first, so it maps to HTTP_ERROR_CODE while any other
                    // Exception maps to REQUEST_ERROR_CODE; only the message string is passed on.
                    postFailure(requestCode, HTTP_ERROR_CODE, e.getMessage(), listener);
                } catch (Exception e) {
                    postFailure(requestCode, REQUEST_ERROR_CODE, e.getMessage(), listener);
                }
            }
        }).start();
    }

    private void postFailure(final int requestCode, final int state, final Object result, final OnDataListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(requestCode, state, result);
            }
        });
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected.
        return (ni != null && ni.isConnectedOrConnecting());
    }
}
