/*
 * Holds the Qiniu upload token reply. Unlike most replies, it declares code and msg itself instead
 * of extending BaseBean.
 */
package com.valnotor.machat.server.response;

/**
 * 七牛上传 token：code 0 成功，data.host 为上传后文件地址的域名
 */
public class QiNiuTokenResponse {

    public int code;
    public String msg;
    public QiNiuTokenData data;

    public static class QiNiuTokenData {
        public String host;
        public String token;
    }
}
