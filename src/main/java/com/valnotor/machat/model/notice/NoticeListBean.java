/*
 * Wraps the notice/list response: data holds one page of NoticeItemBean rows and the cursor for
 * the next page, while the inherited fields come from BaseBean.
 */
package com.valnotor.machat.model.notice;

import com.valnotor.machat.model.base.BaseBean;

import java.util.List;

/**
 * 通知列表（评论、点赞），last_id 为下一页的游标
 */
public class NoticeListBean extends BaseBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        private List<NoticeItemBean> list;
        /**
         * Pass this back as lastId to getNotificationList; a null there is dropped from the query.
         */
        private String last_id;

        public List<NoticeItemBean> getList() {
            return list;
        }

        public void setList(List<NoticeItemBean> list) {
            this.list = list;
        }

        public String getLast_id() {
            return last_id;
        }

        public void setLast_id(String last_id) {
            this.last_id = last_id;
        }
    }
}
