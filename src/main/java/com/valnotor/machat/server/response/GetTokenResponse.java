/*
 * Token reply; the token sits at data.user_info.ry_token, and the nested UserInfo here is its own
 * class, not io.rong.imlib.model.UserInfo.
 */
package com.valnotor.machat.server.response;

import com.valnotor.machat.model.base.BaseBean;

/**
 * 重新获取融云 token：data.user_info.ry_token
 */
public class GetTokenResponse extends BaseBean {

    public GetTokenData data;

    public static class GetTokenData {
        public UserInfo user_info;
    }

    public static class UserInfo {
        public String ry_token;
    }
}
