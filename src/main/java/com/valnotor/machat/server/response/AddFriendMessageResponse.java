/*
 * Holds the friend-message reply as plain public fields; data groups the invitations into two
 * lists of the same entry type.
 */
package com.valnotor.machat.server.response;

import java.util.List;

/**
 * 好友消息：ask_me 为别人发给我、还没处理的邀请，answer_me 为我发出、对方已同意的邀请
 */
public class AddFriendMessageResponse {

    /**
     * Declared here because this class, unlike the other responses, does not extend BaseBean.
     */
    public int code;
    public String msg;
    public AddFriendMessageResponseData data;

    public static class AddFriendMessageResponseData {
        public List<AddFriendMessageResponseEntity> ask_me;
        public List<AddFriendMessageResponseEntity> answer_me;
    }

    public static class AddFriendMessageResponseEntity {
        /** 邀请 id，处理邀请时作为 msg_id */
        public String id;
        /** 对方的用户 id */
        public String user_id;
        public String nick_name;
        public String avatar;
        public String msg;
        /** 0 待处理，1 已同意 */
        public int status;
    }
}
