/*
 * Reply to posting a comment; data carries the comment the server created, alongside the fields
 * inherited from BaseBean.
 */
package com.valnotor.machat.server.response;

import com.valnotor.machat.model.base.BaseBean;
import com.valnotor.machat.model.post.PostCommentBean;

/**
 * 发表评论：data 为新建的评论
 */
public class AddCommentResponse extends BaseBean {

    private PostCommentBean data;

    public PostCommentBean getData() {
        return data;
    }
}
