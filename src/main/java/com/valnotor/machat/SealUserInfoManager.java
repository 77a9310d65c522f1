/*
 * Per-user local store in SQLite holding friends, the blacklist and cached posts, plus a server
 * fetch of group members. The database file is chosen by the "loginid" saved in the "config"
 * preferences. It opens on first use through db(), or again through openDB after the login
 * changes. Friend changes also update PreferenceHelper's is-friend flag, and posts are stored as
 * Gson JSON text. Avatar helpers return the stored portrait address or a generated default.
 */
package com.valnotor.machat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.valnotor.machat.db.BlackList;
import com.valnotor.machat.db.Friend;
import com.valnotor.machat.db.GroupMember;
import com.valnotor.machat.model.post.PostListItemBean;
import com.valnotor.machat.server.SealAction;
import com.valnotor.machat.server.response.GetGroupMemberResponse;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.server.utils.RongGenerate;
import com.valnotor.machat.utils.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

import io.rong.imlib.model.UserInfo;

/**
 * 当前登录用户的本地数据（好友、黑名单、动态缓存），每个用户一个数据库
 */
public class SealUserInfoManager {
    /**
     * Built lazily under the class lock by getInstance, so every caller shares one database
     * handle.
     */
    private static SealUserInfoManager sInstance;
    /**
     * Replaced by openDB and read through db(), which opens it when it is still null.
     */
    private SQLiteDatabase mDB;
    private final Gson mGson = new Gson();
    /**
     * Bound to the main looper, so getGroupMembers callbacks run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static synchronized SealUserInfoManager getInstance() {
        if (sInstance == null) {
            sInstance = new SealUserInfoManager();
        }
        return sInstance;
    }

    /**
     * Exactly one of the two methods is called for each getGroupMembers request.
     */
    public static abstract class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(String errString);
    }

    /**
     * 连接成功后打开当前用户的数据库
     */
    public synchronized void openDB() {
        // Each login id gets its own file name, for example id 42 opens machat_42.db.
        String userId = App.getInstance().getSharedPreferences("config", App.MODE_PRIVATE).getString("loginid", "");
        // The previous user's handle is closed before the field is replaced, so switching accounts
        // leaves no old connection open.
        if (mDB != null) {
            mDB.close();
        }
        // onCreate runs only when the file is new and creates all three tables at version 1.
        mDB = new SQLiteOpenHelper(App.getInstance(), "machat_" + userId + ".db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE friend (user_id TEXT PRIMARY KEY, name TEXT, portrait TEXT, display_name TEXT, "
                        + "region TEXT, phone TEXT, status TEXT, timestamp INTEGER, name_spelling TEXT, display_name_spelling TEXT)");
                db.execSQL("CREATE TABLE blacklist (user_id TEXT PRIMARY KEY, status TEXT, timestamp INTEGER)");
                // The post table has no key, so inserting the same post twice stores two rows.
                db.execSQL("CREATE TABLE post (_id TEXT, json TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    /**
     * Every query goes through here, so callers never see a null database. It is synchronized with
     * openDB, so a lazy open cannot overlap a reopen.
     */
    private synchronized SQLiteDatabase db() {
        if (mDB == null) {
            openDB();
        }
        return mDB;
    }

    /**
     * 本地好友，不是好友时返回 null
     */
    public Friend getFriendByID(String userId) {
        Cursor c = db().query("friend", null, "user_id = ?", new String[]{userId}, null, null, null);
        try {
            // user_id is the primary key, so at most one row matches.
            return c.moveToFirst() ? readFriend(c) : null;
        } finally {
            c.close();
        }
    }

    public List<Friend> getFriends() {
        List<Friend> friends = new ArrayList<>();
        // Rows are sorted by the stored name spelling, so the list comes back in that order.
        Cursor c = db().query("friend", null, null, null, null, null, "name_spelling");
        try {
            while (c.moveToNext()) {
                friends.add(readFriend(c));
            }
        } finally {
            c.close();
        }
        return friends;
    }

    private Friend readFriend(Cursor c) {
        // Columns are looked up by name, so readFriend does not depend on column order. A null
        // portrait stays null.
        String portrait = c.getString(c.getColumnIndex("portrait"));
        return new Friend(c.getString(c.getColumnIndex("user_id")), c.getString(c.getColumnIndex("name")),
                portrait == null ? null : Uri.parse(portrait), c.getString(c.getColumnIndex("display_name")),
                c.getString(c.getColumnIndex("region")), c.getString(c.getColumnIndex("phone")),
                c.getString(c.getColumnIndex("status")), c.getLong(c.getColumnIndex("timestamp")),
                c.getString(c.getColumnIndex("name_spelling")), c.getString(c.getColumnIndex("display_name_spelling")));
    }

    public void addFriend(Friend friend) {
        ContentValues values = new ContentValues();
        values.put("user_id", friend.getUserId());
        values.put("name", friend.getName());
        values.put("portrait", friend.getPortraitUri() == null ? null : friend.getPortraitUri().toString());
        values.put("display_name", friend.getDisplayName());
        values.put("region", friend.getRegion());
        values.put("phone", friend.getPhoneNumber());
        values.put("status", friend.getStatus());
        values.put("timestamp", friend.getTimestamp());
        values.put("name_spelling", friend.getNameSpelling());
        values.put("display_name_spelling", friend.getDisplayNameSpelling());
        // Replace-on-conflict on user_id means adding an existing friend overwrites the whole row.
        db().insertWithOnConflict("friend", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // The preference flag is updated after the row write, so both sources agree that this user
        // is a friend.
        PreferenceHelper.saveIsFriend(friend.getUserId(), true);
    }

    public void deleteFriend(String userId) {
        db().delete("friend", "user_id = ?", new String[]{userId});
        // The flag is cleared even when no row was deleted.
        PreferenceHelper.saveIsFriend(userId, false);
    }

    public void addBlackList(BlackList blackList) {
        ContentValues values = new ContentValues();
        values.put("user_id", blackList.getUserId());
        values.put("status", blackList.getStatus());
        values.put("timestamp", blackList.getTimestamp());
        db().insertWithOnConflict("blacklist", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteBlackList(String userId) {
        db().delete("blacklist", "user_id = ?", new String[]{userId});
    }

    public boolean isInBlackList(String userId) {
        Cursor c = db().query("blacklist", null, "user_id = ?", new String[]{userId}, null, null, null);
        try {
            // True when any row for this user id exists.
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * 群成员从服务器获取，在主线程回调
     */
    public void getGroupMembers(final String groupId, final ResultCallback<List<GroupMember>> callback) {
        // Each call starts a new thread; the blocking network call runs off the caller's thread.
        new Thread() {
            @Override
            public void run() {
                List<GroupMember> members = null;
                String error = null;
                try {
                    // getGroupMember2 is called with the fixed arguments shown, so only what that
                    // one call returns is listed.
                    GetGroupMemberResponse response = new SealAction(App.getInstance()).getGroupMember2(groupId, 500, 1);
                    // Only code 200 builds the list. Each result entry becomes one GroupMember
                    // tagged with the requested groupId.
                    if (response.getCode() == 200) {
                        members = new ArrayList<>();
                        for (GetGroupMemberResponse.ResultEntity entity : response.getResult()) {
                            members.add(new GroupMember(groupId, entity.getUser().getId(), entity.getUser().getNickname(), entity.getUser().getPortraitUri()));
                        }
                    } else {
                        // A non-200 reply reports its code as text, for example 500 gives "500".
                        error = String.valueOf(response.getCode());
                    }
                } catch (Exception e) {
                    // String.valueOf keeps the error non-null even when the exception has no
                    // message.
                    error = String.valueOf(e.getMessage());
                }
                final List<GroupMember> result = members;
                final String errString = error;
                // The result is handed to the main thread. A non-null list means success, even
                // when it is empty.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            callback.onSuccess(result);
                        } else {
                            callback.onError(errString);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * 动态第一页的离线缓存
     */
    public List<PostListItemBean> getAllPost() {
        List<PostListItemBean> posts = new ArrayList<>();
        // Ordered by rowid, so posts come back in the order addPosts inserted them.
        Cursor c = db().query("post", new String[]{"json"}, null, null, null, null, "rowid");
        try {
            while (c.moveToNext()) {
                posts.add(mGson.fromJson(c.getString(0), PostListItemBean.class));
            }
        } finally {
            c.close();
        }
        return posts;
    }

    public void clearPosts() {
        db().delete("post", null, null);
    }

    /**
     * Only inserts, so replacing the cache needs clearPosts first.
     */
    public void addPosts(List<PostListItemBean> posts) {
        for (PostListItemBean post : posts) {
            ContentValues values = new ContentValues();
            values.put("_id", post.get_id());
            values.put("json", mGson.toJson(post));
            // Each post is a separate insert, with no transaction around the loop.
            db().insert("post", null, values);
        }
    }

    public PostListItemBean getPost(String postId) {
        // With duplicate ids, whichever matching row the query returns first is used.
        Cursor c = db().query("post", new String[]{"json"}, "_id = ?", new String[]{postId}, null, null, null);
        try {
            return c.moveToFirst() ? mGson.fromJson(c.getString(0), PostListItemBean.class) : null;
        } finally {
            c.close();
        }
    }

    /**
     * 头像地址，没有头像时生成默认头像
     */
    public String getPortraitUri(UserInfo userInfo) {
        return getPortraitUri(userInfo.getPortraitUri(), userInfo.getName(), userInfo.getUserId());
    }

    public String getPortraitUri(Friend friend) {
        return getPortraitUri(friend.getPortraitUri(), friend.getName(), friend.getUserId());
    }

    private String getPortraitUri(Uri portrait, String name, String userId) {
        // A portrait that is null or has an empty string form falls through to the generated
        // avatar.
        if (portrait != null && !TextUtils.isEmpty(portrait.toString())) {
            return portrait.toString();
        }
        try {
            // The default avatar is built from the display name and user id.
            return RongGenerate.generateDefaultAvatar(name, userId);
        } catch (Exception e) {
            NLog.e(e);
            // If generation throws, the error is logged and an empty string is returned.
            return "";
        }
    }
}
