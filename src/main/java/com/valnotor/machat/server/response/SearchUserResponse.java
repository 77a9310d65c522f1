/*
 * Holds the result of a search by phone number. data.user_info is null when nobody matches, so
 * check it before reading the profile fields; is_friend is a separate flag beside it.
 */
package com.valnotor.machat.server.response;

/**
 * 按手机号查找用户：没有该用户时 data.user_info 为 null
 */
public class SearchUserResponse {

    public int code;
    public String msg;
    public SearchUserData data;

    public static class SearchUserData {
        public UserInfo user_info;
        public boolean is_friend;
    }

    public static class UserInfo {
        public String _id;
        public String nick_name;
        public String avatar;
    }
}
