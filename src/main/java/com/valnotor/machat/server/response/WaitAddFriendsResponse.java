/*
 * Holds two lists from the server: contacts who are not friends yet, and invitations already sent
 * but not answered. Both entity classes have the same four fields but remain separate types, so a
 * list of one cannot be passed where the other is expected.
 */
package com.valnotor.machat.server.response;

import java.util.List;

/**
 * 待添加的好友：list 为通讯录里还不是好友的用户，send_friend_list 为已发出、对方还没处理的邀请
 */
public class WaitAddFriendsResponse {

    public int code;
    public String msg;
    public WaitAddFriendsResponseData data;

    public static class WaitAddFriendsResponseData {
        public List<WaitAddFriendsResponseEntity> list;
        public List<SendFriendListEntity> send_friend_list;

        public static class WaitAddFriendsResponseEntity {
            public String _id;
            public String nick_name;
            public String avatar;
            public String phone_num;
        }

        public static class SendFriendListEntity {
            public String _id;
            public String nick_name;
            public String avatar;
            public String phone_num;
        }
    }
}
