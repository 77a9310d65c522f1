/*
 * Group-member reply: result lists one entry per member, and each entry wraps a user with an id,
 * nickname and portrait URI.
 */
package com.valnotor.machat.server.response;

import com.valnotor.machat.model.base.BaseBean;

import java.util.List;

/**
 * 群成员：code 200 成功
 */
public class GetGroupMemberResponse extends BaseBean {

    private List<ResultEntity> result;

    public List<ResultEntity> getResult() {
        return result;
    }

    /**
     * There are two levels of nesting, so a member's id is read as
     * getResult().get(i).getUser().getId(); only getters are declared.
     */
    public static class ResultEntity {
        private UserEntity user;

        public UserEntity getUser() {
            return user;
        }

        public static class UserEntity {
            private String id;
            private String nickname;
            private String portraitUri;

            public String getId() {
                return id;
            }

            public String getNickname() {
                return nickname;
            }

            public String getPortraitUri() {
                return portraitUri;
            }
        }
    }
}
