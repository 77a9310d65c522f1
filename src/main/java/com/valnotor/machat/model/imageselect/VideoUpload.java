/*
 * Filled through setters and serialized by Gson into SealAction.createPost2's video form value.
 * Field names become JSON keys, and first_frame is nested as an ImageUpload object.
 */
package com.valnotor.machat.model.imageselect;

/**
 * 发布视频动态时上传的视频：地址、时长（秒）、首帧
 */
public class VideoUpload {

    private String url;
    private int second;
    private ImageUpload first_frame;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public void setFirst_frame(ImageUpload first_frame) {
        this.first_frame = first_frame;
    }
}
