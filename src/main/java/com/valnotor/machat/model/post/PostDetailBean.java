/*
 * Maps the post/detail response: detail is the post itself, and commentInfo is one page of
 * comments sized by the count parameter.
 */
package com.valnotor.machat.model.post;

import com.valnotor.machat.model.base.BaseBean;

import java.util.List;

/**
 * 动态详情：动态本身和一页评论
 */
public class PostDetailBean extends BaseBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        private PostListItemBean detail;
        /**
         * Gson matches the JSON key to this exact camel-case name, so it cannot be renamed to
         * snake case like its siblings.
         */
        private List<PostCommentBean> commentInfo;

        public PostListItemBean getDetail() {
            return detail;
        }

        public void setDetail(PostListItemBean detail) {
            this.detail = detail;
        }

        public List<PostCommentBean> getCommentInfo() {
            return commentInfo;
        }

        public void setCommentInfo(List<PostCommentBean> commentInfo) {
            this.commentInfo = commentInfo;
        }
    }
}
