/*
 * Friend record used both for rows of the local friend table and as an Intent extra through
 * Parcelable. Eleven constructor or parcel fields are carried. letters is the only one with a
 * setter. type is filled only when a Friend is rebuilt from a Parcel, so the two public
 * constructors leave it at 0. writeToParcel and the Parcel constructor must list the same fields
 * in the same order. Adding a field means changing both, or later values are read into the wrong
 * fields.
 */
package com.valnotor.machat.db;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 本地好友（也用来表示不是好友的用户）。通过 Intent 的 "friend" 传递。
 * status：待添加列表中 "1" 为通讯录里未添加的人，"0" 为已发出邀请；好友关系中 20 为已同意。
 */
public class Friend implements Parcelable {

    private String userId;
    private String name;
    private Uri portraitUri;
    private String displayName;
    private String region;
    private String phoneNumber;
    private String status;
    private Long timestamp;
    private String nameSpelling;
    private String displayNameSpelling;
    /**
     * 排序用的拼音首字母
     */
    private String letters;
    /**
     * 1 表示群组（用群组头像占位）
     */
    private int type;

    /**
     * The short form leaves every other field null and type 0, as used when only id, name and
     * portrait are known.
     */
    public Friend(String userId, String name, Uri portraitUri) {
        this.userId = userId;
        this.name = name;
        this.portraitUri = portraitUri;
    }

    /**
     * The full form matches the friend table columns; SealUserInfoManager.readFriend builds
     * friends through it.
     */
    public Friend(String userId, String name, Uri portraitUri, String displayName, String region, String phoneNumber,
                  String status, Long timestamp, String nameSpelling, String displayNameSpelling) {
        this.userId = userId;
        this.name = name;
        this.portraitUri = portraitUri;
        this.displayName = displayName;
        this.region = region;
        this.phoneNumber = phoneNumber;
        this.status = status;
        this.timestamp = timestamp;
        this.nameSpelling = nameSpelling;
        this.displayNameSpelling = displayNameSpelling;
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them.
     */
    protected Friend(Parcel in) {
        userId = in.readString();
        name = in.readString();
        portraitUri = in.readParcelable(Uri.class.getClassLoader());
        displayName = in.readString();
        region = in.readString();
        phoneNumber = in.readString();
        status = in.readString();
        // readValue pairs with writeValue, so a null timestamp survives the round trip, which a
        // plain readLong would not allow.
        timestamp = (Long) in.readValue(Long.class.getClassLoader());
        nameSpelling = in.readString();
        displayNameSpelling = in.readString();
        letters = in.readString();
        type = in.readInt();
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public Uri getPortraitUri() {
        return portraitUri;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * True only when displayName is non-null and not empty.
     */
    public boolean isExitsDisplayName() {
        return !TextUtils.isEmpty(displayName);
    }

    public String getRegion() {
        return region;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getStatus() {
        return status;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getNameSpelling() {
        return nameSpelling;
    }

    public String getDisplayNameSpelling() {
        return displayNameSpelling;
    }

    public String getLetters() {
        return letters;
    }

    public void setLetters(String letters) {
        this.letters = letters;
    }

    public int getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(name);
        // The Uri goes in as a Parcelable and is read back with Uri's class loader.
        dest.writeParcelable(portraitUri, flags);
        dest.writeString(displayName);
        dest.writeString(region);
        dest.writeString(phoneNumber);
        dest.writeString(status);
        dest.writeValue(timestamp);
        dest.writeString(nameSpelling);
        dest.writeString(displayNameSpelling);
        // letters and type are also carried, so a sort key set through setLetters survives passing
        // through an Intent.
        dest.writeString(letters);
        dest.writeInt(type);
    }

    /**
     * The Creator that Android uses to rebuild a Friend from a Parcel or to size an array of them.
     */
    public static final Creator<Friend> CREATOR = new Creator<Friend>() {
        @Override
        public Friend createFromParcel(Parcel in) {
            return new Friend(in);
        }

        @Override
        public Friend[] newArray(int size) {
            return new Friend[size];
        }
    };
}
