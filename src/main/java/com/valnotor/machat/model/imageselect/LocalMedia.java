/*
 * Describes one local image or video picked from the device: its file path, length in
 * milliseconds, pixel size, and a 0/1 kind flag set by LocalMediaLoader. It is Parcelable so
 * selections can travel in Intents. Identity rests only on the path, compared without case, so a
 * copy rebuilt from a Parcel still matches the original in lists and hash sets.
 */
package com.valnotor.machat.model.imageselect;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 本地图片或视频。duration 大于 0 表示视频（毫秒）；mimeType 0 图片，1 视频。
 * 两个 LocalMedia 路径相同（不区分大小写）即视为同一个，跨 Intent 传递后仍能 contains/remove。
 */
public class LocalMedia implements Parcelable {

    private String path;
    private long duration;
    private int width;
    private int height;
    private int mimeType;

    public LocalMedia() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side alone
     * misaligns every later value.
     */
    protected LocalMedia(Parcel in) {
        path = in.readString();
        duration = in.readLong();
        width = in.readInt();
        height = in.readInt();
        mimeType = in.readInt();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setMimeType(int mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LocalMedia)) {
            return false;
        }
        // Only the path counts, so "/DCIM/A.jpg" equals "/dcim/a.jpg" even if the sizes differ,
        // and two null paths are equal.
        String other = ((LocalMedia) o).path;
        return path == null ? other == null : path.equalsIgnoreCase(other);
    }

    @Override
    public int hashCode() {
        // Lowercases before hashing so objects that are equal under equalsIgnoreCase land in the
        // same hash bucket.
        return path == null ? 0 : path.toLowerCase().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeLong(duration);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(mimeType);
    }

    public static final Creator<LocalMedia> CREATOR = new Creator<LocalMedia>() {
        @Override
        public LocalMedia createFromParcel(Parcel in) {
            return new LocalMedia(in);
        }

        @Override
        public LocalMedia[] newArray(int size) {
            return new LocalMedia[size];
        }
    };
}
