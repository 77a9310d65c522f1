/*
 * Runs a wallet HTTP request on a new background thread per call and delivers the outcome on the
 * main thread through StringCallback. Parameters are URL-encoded once, then appended to the URL
 * for GET or written as a form body for POST. The stored access token goes in the token header of
 * every request. Either onSuccess or onFaileure is posted for each call, and the connection is
 * disconnected in the finally block.
 */
package com.valnotor.machat.utils;

import android.os.Handler;
import android.os.Looper;

import com.valnotor.machat.server.SealAction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 异步 HTTP 请求（钱包接口），结果在主线程回调
 */
public class HttpTestUtils {
    /**
     * Used for both the connect and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT = 15000;
    /**
     * Bound to the main looper, so callbacks posted here can touch UI.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Both methods run on the main thread.
     */
    public interface StringCallback {
        /** HTTP 200 时的返回内容 */
        void onSuccess(String result);

        /** @param code HTTP 状态码；连接失败时为 -1 */
        void onFaileure(int code, Exception e);
    }

    /**
     * @param method "GET"（参数放在 URL 上）或 "POST"（参数以表单提交）；值为 null 的参数不发送
     */
    public static void doHttpReqeust(final String method, final String url, final Map<String, String> params,
                                     final StringCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays -1 until a response code is read, so failures before a response (encoding,
                // connect, write) report -1, and non-200 statuses report the real code.
                int code = -1;
                HttpURLConnection conn = null;
                try {
                    StringBuilder query = new StringBuilder();
                    if (params != null) {
                        for (Map.Entry<String, String> entry : params.entrySet()) {
                            // A null value drops the whole pair, key included.
                            if (entry.getValue() == null) {
                                continue;
                            }
                            // The separator goes before every pair but the first, e.g. entries
                            // a=1, b=null and c="x y" give a=1&c=x+y, in the map's iteration
                            // order.
                            if (query.length() > 0) {
                                query.append('&');
                            }
                            query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                        }
                    }
                    String target = url;
                    // Only the exact upper-case names match; any other method string sends no
                    // parameters at all.
                    if ("GET".equals(method) && query.length() > 0) {
                        target = url + "?" + query;
                    }
                    conn = (HttpURLConnection) new URL(target).openConnection();
                    conn.setConnectTimeout(TIMEOUT);
                    conn.setReadTimeout(TIMEOUT);
                    conn.setRequestMethod(method);
                    conn.setRequestProperty(SealAction.TOKEN_HEADER, PreferenceHelper.getToken());
                    // The body is written even when no parameters remain, giving an empty form
                    // body.
                    if ("POST".equals(method)) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        OutputStream out = conn.getOutputStream();
                        out.write(query.toString().getBytes("UTF-8"));
                        out.close();
                    }
                    code = conn.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        // Throwing routes a non-200 status to the catch below, which reports the
                        // captured code; the message holds the URL without the query string.
                        throw new IOException("HTTP " + code + " " + url);
                    }
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        bytes.write(buf, 0, n);
                    }
                    in.close();
                    // Decoded as UTF-8 whatever charset the response declares.
                    final String result = bytes.toString("UTF-8");
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                } catch (final Exception e) {
                    // Copied to a final local so the anonymous Runnable can capture it.
                    final int failCode = code;
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFaileure(failCode, e);
                        }
                    });
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }
}
