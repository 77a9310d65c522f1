/*
 * Stores and reads wallet tokens in the table defined by RecordSQLiteOpenHelper, opening and
 * closing a database on each call. It also builds wallet endpoint URLs and parameter maps. Tokens
 * pile up as rows, one per insert. A read takes the newest row for a user by its seconds
 * timestamp, and a delete wipes the table for all users at once.
 */
package com.valnotor.machat.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valnotor.machat.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * 钱包接口：从数据库读取、删除、保存 token
 */
public class HttpTestDataUtils {

    public static String comHttpGetTokenData(Context context, String userId) {
        SQLiteDatabase db = new RecordSQLiteOpenHelper(context).getReadableDatabase();
        Cursor cursor = db.query(RecordSQLiteOpenHelper.TABLE, new String[]{"token"}, "user_id = ?",
                new String[]{String.valueOf(userId)}, null, null, "stamp DESC");
        try {
            // Returns an empty string, not null, when the user has no stored token.
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            cursor.close();
            db.close();
        }
    }

    public static void comHttpDeleteData(Context context) {
        SQLiteDatabase db = new RecordSQLiteOpenHelper(context).getWritableDatabase();
        // Null selection deletes every row, whatever the user.
        db.delete(RecordSQLiteOpenHelper.TABLE, null, null);
        db.close();
    }

    public static void comHttpInsertData(Context context, String token, int expiresIn, String userId) {
        SQLiteDatabase db = new RecordSQLiteOpenHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("token", token);
        values.put("expires_in", expiresIn);
        // Seconds since the epoch, so the stamp DESC order in the read returns the most recent
        // insert; expires_in is stored but not consulted in this class.
        values.put("stamp", System.currentTimeMillis() / 1000);
        db.insert(RecordSQLiteOpenHelper.TABLE, null, values);
        db.close();
    }

    /** 钱包接口地址：服务器地址 + "wallet/" + 接口名 */
    public static String get_app_url(String name) {
        // Plain concatenation, e.g. a server URL of base/ and name balance give
        // base/wallet/balance.
        return Config.getServerUrl() + "wallet/" + name;
    }

    /** 钱包接口的公共参数（新的可修改 Map，调用方再放入各自的参数） */
    public static Map<String, String> comHttpData() {
        // A fresh map on each call, so callers can add parameters without affecting one another.
        return new HashMap<>();
    }
}
