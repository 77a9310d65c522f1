/*
 * Performs a blocking GET against the given URL with the stored access token in the token header,
 * and reads the whole body as UTF-8 text. Any exception or non-200 status collapses to null, so
 * callers cannot tell a network failure from a server error.
 */
package com.valnotor.machat.utils;

import com.valnotor.machat.Config;
import com.valnotor.machat.server.SealAction;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 直接请求 App 服务器（不经过 SealAction），用在聊天插件等没有 Activity 请求框架的地方
 */
public class HttpNewUtils {

    /** 服务器地址，以 "/" 结尾 */
    public static String api_url = Config.getServerUrl();

    /**
     * 同步 GET，要在子线程调用
     *
     * @return 返回内容；出错或 HTTP 状态不是 200 时为 null
     */
    public static String sendGet(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // The token is read from PreferenceHelper on each call; before login it is the empty
            // default, so the header is sent with an empty value.
            conn.setRequestProperty(SealAction.TOKEN_HEADER, PreferenceHelper.getToken());
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the early null return for a non-200 status, so the
            // connection is always released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
