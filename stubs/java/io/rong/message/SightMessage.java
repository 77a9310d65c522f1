/*
 * Stand-in for the IM SDK (io.rong.*): a short-video message: thumbnail URI, media URL (file:// or
 * http), duration in seconds, file name, and the local path that RongIM.downloadMediaMessage sets
 * once the media is copied to this device. JSON {thumbUri, sightUrl, duration, name, user}; the
 * local path is not sent, only kept locally (and in the Parcel).
 */
package io.rong.message;

import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "im:Sight", flag = MessageTag.ISPERSISTED | MessageTag.ISCOUNTED)
public class SightMessage extends MessageContent {
    private Uri thumbUri;
    private Uri mediaUrl;
    private Uri localPath;
    private int duration;
    private String name;

    public SightMessage() {
    }

    public SightMessage(byte[] data) {
        JSONObject json = Json.parse(data);
        thumbUri = uri(json.optString("thumbUri", null));
        mediaUrl = uri(json.optString("sightUrl", null));
        duration = json.optInt("duration");
        name = json.optString("name", null);
        setUserInfo(parseJsonToUserInfo(json.optJSONObject("user")));
    }

    private static Uri uri(String s) {
        return TextUtils.isEmpty(s) ? null : Uri.parse(s);
    }

    public Uri getThumbUri() {
        return thumbUri;
    }

    public void setThumbUri(Uri thumbUri) {
        this.thumbUri = thumbUri;
    }

    public Uri getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(Uri mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    /** The media on this device (file:// URI), or null before it is downloaded. */
    public Uri getLocalPath() {
        return localPath;
    }

    public void setLocalPath(Uri localPath) {
        this.localPath = localPath;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("thumbUri", thumbUri == null ? null : thumbUri.toString());
            json.putOpt("sightUrl", mediaUrl == null ? null : mediaUrl.toString());
            json.put("duration", duration);
            json.putOpt("name", name);
            json.putOpt("user", getJSONUserInfo());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return Json.bytes(json);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(encode());
        dest.writeString(localPath == null ? null : localPath.toString());
    }

    public static final Creator<SightMessage> CREATOR = new Creator<SightMessage>() {
        @Override
        public SightMessage createFromParcel(Parcel in) {
            SightMessage message = new SightMessage(in.createByteArray());
            message.localPath = uri(in.readString());
            return message;
        }

        @Override
        public SightMessage[] newArray(int size) {
            return new SightMessage[size];
        }
    };
}
