/*
 * Maps every post list response in SealAction: the feed, discovery, video, head video and
 * same-song calls all parse into it. Only the key the server sends gets filled, and Gson leaves
 * the other list null, so callers must null-check whichever one they read.
 */
package com.valnotor.machat.model.post;

import com.valnotor.machat.model.base.BaseBean;

import java.util.List;

/**
 * 动态列表：list 为发现/好友/个人动态，post_list 为视频动态
 */
public class PostListBean extends BaseBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        private List<PostListItemBean> list;
        private List<PostListItemBean> post_list;

        public List<PostListItemBean> getList() {
            return list;
        }

        public void setList(List<PostListItemBean> list) {
            this.list = list;
        }

        public List<PostListItemBean> getPost_list() {
            return post_list;
        }

        public void setPost_list(List<PostListItemBean> post_list) {
            this.post_list = post_list;
        }
    }
}
