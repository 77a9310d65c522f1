/*
 * Groups media under a display name. getImages returns the live list created with the object,
 * which LocalMediaLoader fills by adding to it; the loader leaves checked false.
 */
package com.valnotor.machat.model.imageselect;

import java.util.ArrayList;

/**
 * 一个相册文件夹和其中的图片/视频
 */
public class LocalMediaFolder {

    private String name;
    private ArrayList<LocalMedia> images = new ArrayList<>();
    private boolean checked;

    public LocalMediaFolder(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ArrayList<LocalMedia> getImages() {
        return images;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
