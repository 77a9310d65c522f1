/*
 * Stand-in for the IM SDK (io.rong.*): the base of every message body. A type is named by
 * @io.rong.imlib.MessageTag, serialises itself with encode() (JSON bytes) and is rebuilt on the
 * receiving side through a public (byte[]) constructor; it is Parcelable (subclasses write their
 * own fields and provide CREATOR). The sender's UserInfo rides in the JSON under "user": use
 * getJSONUserInfo() in encode() and parseJsonToUserInfo() in the (byte[]) constructor.
 */
package io.rong.imlib.model;

import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageContent implements Parcelable {
    private UserInfo userInfo;

    public MessageContent() {
    }

    /** The decode convention: subclasses have a public (byte[]) constructor reading encode()'s JSON. */
    public MessageContent(byte[] data) {
    }

    /** The body as UTF-8 JSON bytes. */
    public abstract byte[] encode();

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /** The user info as JSON {id, name, portrait, extra}, or null when none is set. */
    public JSONObject getJSONUserInfo() {
        if (userInfo == null || userInfo.getUserId() == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("id", userInfo.getUserId());
            if (userInfo.getName() != null) {
                json.put("name", userInfo.getName());
            }
            if (userInfo.getPortraitUri() != null) {
                json.put("portrait", userInfo.getPortraitUri().toString());
            }
            if (userInfo.getExtra() != null) {
                json.put("extra", userInfo.getExtra());
            }
        } catch (JSONException e) {
            return null;
        }
        return json;
    }

    /** Reads what getJSONUserInfo() wrote; null for null or a JSON without id. */
    public UserInfo parseJsonToUserInfo(JSONObject json) {
        if (json == null || TextUtils.isEmpty(json.optString("id"))) {
            return null;
        }
        String portrait = json.optString("portrait", null);
        UserInfo info = new UserInfo(json.optString("id"), json.optString("name", null),
                TextUtils.isEmpty(portrait) ? null : Uri.parse(portrait));
        info.setExtra(json.optString("extra", null));
        return info;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
