/*
 * Holds the reply to sending an SMS code, with code and msg declared here rather than inherited.
 * data.sessionId is the value to keep for the later check.
 */
package com.valnotor.machat.server.response;

/**
 * 发送短信验证码：code 0 已发送，5000 发送太频繁
 */
public class SendCodeResponse {

    public int code;
    public String msg;
    public SendCodeData data;

    public static class SendCodeData {
        /** 校验验证码时带上 */
        public String sessionId;
    }
}
