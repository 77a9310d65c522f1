/*
 * Holds the login reply. data wraps userInfo, which carries the profile fields and three tokens:
 * one for API calls, one for the next password-free login and one for connecting to RongCloud.
 */
package com.valnotor.machat.server.response;

import com.valnotor.machat.model.base.BaseBean;

/**
 * 登录：data.userInfo
 */
public class LoginResponse extends BaseBean {

    public LoginData data;

    public static class LoginData {
        public UserInfo userInfo;
    }

    public static class UserInfo {
        public String _id;
        public String nick_name;
        public String avatar;
        public String post_cover;
        /** 接口访问令牌 */
        public String access_token;
        /** 下次免密登录用的令牌 */
        public String machat_token;
        /** 融云 token */
        public String ry_token;
    }
}
