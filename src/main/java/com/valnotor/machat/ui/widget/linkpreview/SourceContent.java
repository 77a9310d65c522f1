package com.valnotor.machat.ui.widget.linkpreview;

import java.util.ArrayList;
import java.util.List;

/**
 * 抓取到的网页预览：标题、描述和图片地址（og:image 在前，其后是页面里的 img）。
 */
public class SourceContent {

    private String title = "";
    private String description = "";
    private List<String> images = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }
}
