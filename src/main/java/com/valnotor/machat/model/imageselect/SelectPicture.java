/*
 * Holds a gallery picture's path, name and time in public fields. equals and hashCode use only the
 * path, ignoring case and lowercasing before hashing, so hash sets treat case variants of one path
 * as one picture.
 */
package com.valnotor.machat.model.imageselect;

/**
 * 相册中的一张图片；路径相同（不区分大小写）即视为同一张
 */
public class SelectPicture {
    public String path;
    public String name;
    public long time;

    public SelectPicture(String path, String name, long time) {
        this.path = path;
        this.name = name;
        this.time = time;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SelectPicture)) {
            return false;
        }
        String other = ((SelectPicture) o).path;
        return path == null ? other == null : path.equalsIgnoreCase(other);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.toLowerCase().hashCode();
    }
}
