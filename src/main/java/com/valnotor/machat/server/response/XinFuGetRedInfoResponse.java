/*
 * Holds the red packet detail reply behind read-only getters. data gives the sender's avatar and
 * nickname, the greeting, the packet type, the current user's share in fen, four more int fields
 * and the claim records. There are no setters, so values come only from the parsed reply, and
 * getData and getList hand out the stored objects themselves.
 */
package com.valnotor.machat.server.response;

import com.valnotor.machat.model.RedBaoData;
import com.valnotor.machat.model.base.BaseBean;

import java.util.List;

/**
 * 红包详情：发红包的人、祝福语、类型、个数、当前用户领到的金额（分）和领取记录
 */
public class XinFuGetRedInfoResponse extends BaseBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String headimg;
        private String nick_name;
        private String summary;
        /**
         * 0 普通红包（固定金额），其他为拼手气
         */
        private int pack_type;
        /**
         * 当前用户领到的金额（分）
         */
        private int self_fee;
        private int is_get;
        private int is_exp;
        private int rec_num;
        private int pack_num;
        /**
         * Claim records as RedBaoData items. This is null when the reply has none, so check before
         * iterating.
         */
        private List<RedBaoData> list;

        public String getHeadimg() {
            return headimg;
        }

        public String getNick_name() {
            return nick_name;
        }

        public String getSummary() {
            return summary;
        }

        public int getPack_type() {
            return pack_type;
        }

        public int getSelf_fee() {
            return self_fee;
        }

        public int getIs_get() {
            return is_get;
        }

        public int getIs_exp() {
            return is_exp;
        }

        public int getRec_num() {
            return rec_num;
        }

        public int getPack_num() {
            return pack_num;
        }

        public List<RedBaoData> getList() {
            return list;
        }
    }
}
