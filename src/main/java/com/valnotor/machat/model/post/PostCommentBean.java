/*
 * Serializable comment on a post. It holds ids for the comment, the post, the author and the
 * replied-to user, plus the author's nickname, display name and avatar, the content, and int time,
 * status and type fields. Every field has a plain getter and setter that store the value as given,
 * with no checks.
 */
package com.valnotor.machat.model.post;

import java.io.Serializable;

public class PostCommentBean implements Serializable {

    private String _id;
    private String post_id;
    private String comment_create_user_id;
    /**
     * create_time, status and extend_type are ints; the default of 0 on an empty instance cannot
     * be told apart from a value set to 0.
     */
    private int create_time;
    private int status;
    private int extend_type;
    private String comment_content;
    private String comment_create_nick_name;
    private String comment_create_avatar;
    private String comment_create_display_name;
    /**
     * The reply user id and nickname are separate from the author fields and stay null unless set.
     */
    private String comment_reply_user_id;
    private String comment_reply_nick_name;

    /**
     * Display name is stored separately from the nickname, so setting one never changes the other.
     */
    public String getComment_create_display_name() {
        return comment_create_display_name;
    }

    public void setComment_create_display_name(String comment_create_display_name) {
        this.comment_create_display_name = comment_create_display_name;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getPost_id() {
        return post_id;
    }

    public void setPost_id(String post_id) {
        this.post_id = post_id;
    }

    public String getComment_create_user_id() {
        return comment_create_user_id;
    }

    public void setComment_create_user_id(String comment_create_user_id) {
        this.comment_create_user_id = comment_create_user_id;
    }

    /**
     * Returns the raw int as stored; any unit or conversion is left to the caller.
     */
    public int getCreate_time() {
        return create_time;
    }

    public void setCreate_time(int create_time) {
        this.create_time = create_time;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getExtend_type() {
        return extend_type;
    }

    public void setExtend_type(int extend_type) {
        this.extend_type = extend_type;
    }

    public String getComment_content() {
        return comment_content;
    }

    public void setComment_content(String comment_content) {
        this.comment_content = comment_content;
    }

    public String getComment_create_nick_name() {
        return comment_create_nick_name;
    }

    public void setComment_create_nick_name(String comment_create_nick_name) {
        this.comment_create_nick_name = comment_create_nick_name;
    }

    public String getComment_create_avatar() {
        return comment_create_avatar;
    }

    public void setComment_create_avatar(String comment_create_avatar) {
        this.comment_create_avatar = comment_create_avatar;
    }

    public String getComment_reply_user_id() {
        return comment_reply_user_id;
    }

    public void setComment_reply_user_id(String comment_reply_user_id) {
        this.comment_reply_user_id = comment_reply_user_id;
    }

    public String getComment_reply_nick_name() {
        return comment_reply_nick_name;
    }

    public void setComment_reply_nick_name(String comment_reply_nick_name) {
        this.comment_reply_nick_name = comment_reply_nick_name;
    }
}
