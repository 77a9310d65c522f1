/*
 * Defines the version-1 database whose single table HttpTestDataUtils reads and writes. The table
 * has no key or constraint, so each insert for a user adds another row rather than replacing one.
 */
package com.valnotor.machat.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地保存钱包接口的 token
 */
public class RecordSQLiteOpenHelper extends SQLiteOpenHelper {
    /**
     * Package-private so HttpTestDataUtils can name the table in its queries.
     */
    static final String TABLE = "xinfu_token";

    public RecordSQLiteOpenHelper(Context context) {
        super(context, "xinfu.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (user_id TEXT, token TEXT, expires_in INTEGER, stamp INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
