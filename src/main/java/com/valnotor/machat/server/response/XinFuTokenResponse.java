package com.valnotor.machat.server.response;

import com.valnotor.machat.model.base.BaseBean;

/**
 * 钱包 token：code 0 成功；|code| 为 1003 或 1004 时 token 失效
 */
public class XinFuTokenResponse extends BaseBean {

    /**
     * Check code first. The expired-token codes may come signed, so compare the absolute value.
     */
    public XinFuTokenResponseData data;

    public static class XinFuTokenResponseData {
        public String token;
        public int expires_in;
    }
}
