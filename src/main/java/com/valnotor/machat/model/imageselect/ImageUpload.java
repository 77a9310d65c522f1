/*
 * Holds one image's URL and pixel size; Gson writes these field names as JSON keys for upload.
 */
package com.valnotor.machat.model.imageselect;

/**
 * 发布动态时上传的一张图片（Gson 转成 imgs 参数）
 */
public class ImageUpload {

    private String url;
    private int width;
    private int height;

    public ImageUpload(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }
}
