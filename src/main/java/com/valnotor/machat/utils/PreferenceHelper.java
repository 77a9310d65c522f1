/*
 * Exposes typed getters and setters over the machat_user preferences file, looked up through the
 * App instance on every call. Missing strings read as empty and missing booleans as false. Writes
 * use apply, so values are visible in memory at once and reach disk in the background. Friend
 * flags are stored per conversation target under keys made from a fixed prefix plus the target id.
 */
package com.valnotor.machat.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.valnotor.machat.App;

/**
 * 登录后服务器返回的用户数据（与 "config" 中的融云登录数据分开保存）
 */
public class PreferenceHelper {
    private static final String NAME = "machat_user";

    private static SharedPreferences sp() {
        return App.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Every string setter goes through here, one key per value.
     */
    private static void put(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    /** 接口访问令牌 */
    public static void saveToken(String token) {
        put("access_token", token);
    }

    public static String getToken() {
        // Empty before login, and HTTP helpers send it as is.
        return sp().getString("access_token", "");
    }

    public static void saveUser_id(String userId) {
        put("user_id", userId);
    }

    public static String getUser_id() {
        return sp().getString("user_id", "");
    }

    public static void savePost_cover(String postCover) {
        put("post_cover", postCover);
    }

    public static String getPostCover() {
        return sp().getString("post_cover", "");
    }

    public static void saveMcToken(String mcToken) {
        put("mc_token", mcToken);
    }

    /** 登录方式，没有保存过时为 0 */
    public static int getUser_type() {
        return sp().getInt("user_type", 0);
    }

    public static void saveContactsMd5(String md5) {
        put("contacts_md5", md5);
    }

    public static String getContactsMd5() {
        return sp().getString("contacts_md5", "");
    }

    public static void saveIsFriend(String targetId, boolean isFriend) {
        // One key per target, e.g. target 42 is stored under is_friend_42.
        sp().edit().putBoolean("is_friend_" + targetId, isFriend).apply();
    }

    public static boolean getIsFriend(String targetId) {
        // False for any target never saved.
        return sp().getBoolean("is_friend_" + targetId, false);
    }
}
