/*
 * Holds one post as parsed by Gson from list and detail responses, with nested beans for pictures,
 * video, shared link, likers and top comments. Field names are the JSON keys, so renaming any
 * field, including in the nested classes, stops it from being filled. The class and its nested
 * types implement Serializable, so a whole post can be written with Java serialization, provided
 * the object in song_info is serializable too.
 */
package com.valnotor.machat.model.post;

import com.valnotor.machat.model.MusicData;

import java.io.Serializable;
import java.util.List;

/**
 * 动态列表里的一条动态
 */
public class PostListItemBean implements Serializable {

    /**
     * Post id; SealAction's post calls take this kind of value as post_id, and the list calls take
     * it as last_id.
     */
    private String _id;
    private String user_id;
    private String nick_name;
    private String display_name;
    private String avatar;
    private String content;
    /**
     * 发布时间（秒）
     */
    private long create_time;
    /**
     * 0 图文，1 视频，2 链接
     */
    private int post_type;
    /**
     * 当前用户是否已点赞
     */
    private boolean praise;
    /**
     * Counts as sent by the server; nothing here recomputes them from praise_list or
     * topTenComment.
     */
    private int like_count;
    private int comment_count;
    /**
     * picture_info is a single picture and picture_infos is a list; Gson fills each one only from
     * its own key.
     */
    private PictureInfoBean picture_info;
    private List<PictureInfoBean> picture_infos;
    private VideoBean video;
    private LinkBean link;
    /**
     * Preview lists; PostDetailBean carries a full page of comments separately.
     */
    private List<TopTenPraiseBean> praise_list;
    /**
     * The element type adds no fields, so it parses exactly like PostCommentBean, with Gson
     * filling the inherited fields.
     */
    private List<TopTenCommentBean> topTenComment;
    /**
     * 0 原声，1 歌曲
     */
    private int sound_type;
    /**
     * Must be serializable when set, or Java serialization of the post fails.
     */
    private MusicData song_info;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getNick_name() {
        return nick_name;
    }

    public void setNick_name(String nick_name) {
        this.nick_name = nick_name;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    public int getPost_type() {
        return post_type;
    }

    public void setPost_type(int post_type) {
        this.post_type = post_type;
    }

    /**
     * Named getPraise rather than isPraise; Gson reads fields directly, so the accessor name does
     * not affect parsing.
     */
    public boolean getPraise() {
        return praise;
    }

    public void setPraise(boolean praise) {
        this.praise = praise;
    }

    public int getLike_count() {
        return like_count;
    }

    public void setLike_count(int like_count) {
        this.like_count = like_count;
    }

    public int getComment_count() {
        return comment_count;
    }

    public void setComment_count(int comment_count) {
        this.comment_count = comment_count;
    }

    public PictureInfoBean getPicture_info() {
        return picture_info;
    }

    public void setPicture_info(PictureInfoBean picture_info) {
        this.picture_info = picture_info;
    }

    public List<PictureInfoBean> getPicture_infos() {
        return picture_infos;
    }

    public void setPicture_infos(List<PictureInfoBean> picture_infos) {
        this.picture_infos = picture_infos;
    }

    public VideoBean getVideo() {
        return video;
    }

    public void setVideo(VideoBean video) {
        this.video = video;
    }

    public LinkBean getLink() {
        return link;
    }

    public void setLink(LinkBean link) {
        this.link = link;
    }

    public List<TopTenPraiseBean> getPraise_list() {
        return praise_list;
    }

    public void setPraise_list(List<TopTenPraiseBean> praise_list) {
        this.praise_list = praise_list;
    }

    public List<TopTenCommentBean> getTopTenComment() {
        return topTenComment;
    }

    public void setTopTenComment(List<TopTenCommentBean> topTenComment) {
        this.topTenComment = topTenComment;
    }

    public int getSound_type() {
        return sound_type;
    }

    public void setSound_type(int sound_type) {
        this.sound_type = sound_type;
    }

    public MusicData getSong_info() {
        return song_info;
    }

    public void setSong_info(MusicData song_info) {
        this.song_info = song_info;
    }

    /**
     * 图片地址和宽高
     */
    public static class PictureInfoBean implements Serializable {
        /**
         * Also reused by NoticeItemBean and as VideoBean.first_frame, so a change here alters all
         * three shapes.
         */
        private String url;
        private int width;
        private int height;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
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
    }

    /**
     * 视频：地址、时长（秒）、首帧
     */
    public static class VideoBean implements Serializable {
        private String url;
        /**
         * Whole seconds, unlike LocalMedia's milliseconds; divide by 1000 when converting a picked
         * video.
         */
        private int second;
        /**
         * Has the same url/width/height shape as the ImageUpload used when posting.
         */
        private PictureInfoBean first_frame;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public int getSecond() {
            return second;
        }

        public void setSecond(int second) {
            this.second = second;
        }

        public PictureInfoBean getFirst_frame() {
            return first_frame;
        }

        public void setFirst_frame(PictureInfoBean first_frame) {
            this.first_frame = first_frame;
        }
    }

    /**
     * 分享的链接：标题、图片、地址
     */
    public static class LinkBean implements Serializable {
        private String title;
        private String img;
        private String url;

        /**
         * Used for empty construction, such as by Gson. The three-argument constructor builds a
         * link for createPost2, which sends it as JSON with the keys title, img and url.
         */
        public LinkBean() {
        }

        public LinkBean(String title, String img, String url) {
            this.title = title;
            this.img = img;
            this.url = url;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getImg() {
            return img;
        }

        public void setImg(String img) {
            this.img = img;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * 点赞的人
     */
    public static class TopTenPraiseBean implements Serializable {
        private String user_id;
        private String nick_name;

        public String getUser_id() {
            return user_id;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

        public String getNick_name() {
            return nick_name;
        }

        public void setNick_name(String nick_name) {
            this.nick_name = nick_name;
        }
    }

    /**
     * 列表里显示的前十条评论，字段与 PostCommentBean 相同
     */
    public static class TopTenCommentBean extends PostCommentBean {
    }
}
