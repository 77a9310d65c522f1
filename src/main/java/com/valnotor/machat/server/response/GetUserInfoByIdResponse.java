/*
 * Holds the reply of a get-user-by-id request. data wraps user_info, whose four string fields
 * carry the user's id, nickname, avatar and phone number.
 */
package com.valnotor.machat.server.response;

import com.valnotor.machat.model.base.BaseBean;

/**
 * 根据 id 获取用户信息：data.user_info
 */
public class GetUserInfoByIdResponse extends BaseBean {

    public GetUserInfoByIdData data;

    public static class GetUserInfoByIdData {
        public UserInfo user_info;
    }

    public static class UserInfo {
        public String _id;
        public String nick_name;
        public String avatar;
        public String phone_num;
    }
}
