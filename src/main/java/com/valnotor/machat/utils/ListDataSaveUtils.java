/*
 * Keeps one instance per application context that serializes lists of new-friend entries to JSON
 * with Gson and stores them under caller-chosen keys in the list_data preferences file.
 * getHistoryList reverses setDataList through a TypeToken, so entries come back as the same entity
 * type.
 */
package com.valnotor.machat.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valnotor.machat.server.response.UserRelationshipResponse;

import java.util.List;

/**
 * 把新朋友列表以 JSON 存在 SharedPreferences 里
 */
public class ListDataSaveUtils {
    private static ListDataSaveUtils sInstance;

    private final Context mAppContext;
    private final SharedPreferences mPreferences;
    private final Gson mGson = new Gson();

    private ListDataSaveUtils(Context context) {
        mAppContext = context.getApplicationContext();
        mPreferences = mAppContext.getSharedPreferences("list_data", Context.MODE_PRIVATE);
    }

    public static synchronized ListDataSaveUtils getInstance(Context context) {
        // Compared by reference: a context whose application context differs replaces the cached
        // instance.
        if (sInstance == null || sInstance.mAppContext != context.getApplicationContext()) {
            sInstance = new ListDataSaveUtils(context);
        }
        return sInstance;
    }

    public void setDataList(String key, List<UserRelationshipResponse.ResultEntity> list) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after this sees the new list.
        mPreferences.edit().putString(key, mGson.toJson(list)).apply();
    }

    /** @return 保存的列表；没有保存过时为 null */
    public List<UserRelationshipResponse.ResultEntity> getHistoryList(String key) {
        String json = mPreferences.getString(key, null);
        // An empty stored string counts as nothing saved.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return mGson.fromJson(json, new TypeToken<List<UserRelationshipResponse.ResultEntity>>() {
        }.getType());
    }
}
