/*
 * Holds one notice row that Gson fills from the list inside NoticeListBean by matching JSON keys
 * to these field names, so renaming a field silently leaves it unset. The picture reuses the post
 * picture shape of url, width and height. create_time is in seconds, so multiply it by 1000 before
 * building a millisecond time.
 */
package com.valnotor.machat.model.notice;

import com.valnotor.machat.model.post.PostListItemBean;

/**
 * 一条通知：type 0 评论，1 点赞；handle_id 为动态 id
 */
public class NoticeItemBean {

    private String _id;
    private String avatar;
    private String nick_name;
    private String content;
    private String comment_content;
    private int type;
    /**
     * 时间（秒）
     */
    private long create_time;
    /**
     * Id of the post the notice points at, passed as post_id to SealAction.postDetail to open it.
     */
    private String handle_id;
    private PostListItemBean.PictureInfoBean picture_info;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNick_name() {
        return nick_name;
    }

    public void setNick_name(String nick_name) {
        this.nick_name = nick_name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getComment_content() {
        return comment_content;
    }

    public void setComment_content(String comment_content) {
        this.comment_content = comment_content;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    public String getHandle_id() {
        return handle_id;
    }

    public void setHandle_id(String handle_id) {
        this.handle_id = handle_id;
    }

    public PostListItemBean.PictureInfoBean getPicture_info() {
        return picture_info;
    }

    public void setPicture_info(PostListItemBean.PictureInfoBean picture_info) {
        this.picture_info = picture_info;
    }
}
