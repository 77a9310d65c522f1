/*
 * Maps the post/user_fast_list response, where data is a top-level array with one entry per user:
 * a uid plus that user's posts. getUserFastList sends the requested ids as a JSON array.
 */
package com.valnotor.machat.model.post;

import com.valnotor.machat.model.base.BaseBean;

import java.util.List;

/**
 * 每个用户的视频动态列表
 */
public class PostFastListBean extends BaseBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    public static class DataBean {
        private String uid;
        private List<PostListItemBean> post_list;

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public List<PostListItemBean> getPost_list() {
            return post_list;
        }

        public void setPost_list(List<PostListItemBean> post_list) {
            this.post_list = post_list;
        }
    }
}
