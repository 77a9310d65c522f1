/*
 * Checked exception for failed HTTP calls, with an optional underlying cause.
 */
package com.valnotor.machat.server.network.http;

/**
 * 网络请求失败：连不上服务器、读写出错或服务器返回非 200 的 HTTP 状态
 */
public class HttpException extends Exception {

    public HttpException(String message) {
        super(message);
    }

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
