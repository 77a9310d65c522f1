/*
 * Holds the new-friends list as ResultEntity records. Each record pairs one UserEntity with an
 * invitation message, a status code and an update time. Private fields with getters and setters
 * let the list be filled in code as well as stored and read back. Inside UserEntity, msg_id is a
 * public field beside the private id, nickname and portraitUri.
 */
package com.valnotor.machat.server.response;

import java.util.List;

/**
 * 新的好友列表的数据，由 AddFriendMessageResponse 在本地组装并保存
 */
public class UserRelationshipResponse {

    /**
     * Null until setResult runs or stored data supplies it. getResult hands out this same list
     * object, so changes made through it change this response.
     */
    private List<ResultEntity> result;

    public List<ResultEntity> getResult() {
        return result;
    }

    public void setResult(List<ResultEntity> result) {
        this.result = result;
    }

    /**
     * One row of the list. updatedAt is text, not a date; because the noted format runs from year
     * down to minute in fixed-width fields, two such strings compare in time order as plain
     * strings.
     */
    public static class ResultEntity {
        private String displayName;
        private String message;
        /** 11 待同意，20 已添加（列表还认识 10、21、30） */
        private int status;
        /** yyyy-MM-dd HH:mm */
        private String updatedAt;
        /**
         * The other user of the row; null until set, so check getUser() before reading its fields.
         */
        private UserEntity user;

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getUpdatedAt() {
            return updatedAt;
        }

        public void setUpdatedAt(String updatedAt) {
            this.updatedAt = updatedAt;
        }

        public UserEntity getUser() {
            return user;
        }

        public void setUser(UserEntity user) {
            this.user = user;
        }

        /**
         * Identity of the other user. msg_id is public while the rest use accessors, so it is read
         * and written directly as user.msg_id.
         */
        public static class UserEntity {
            /** 好友邀请 id */
            public String msg_id;
            private String id;
            private String nickname;
            private String portraitUri;

            public String getId() {
                return id;
            }

            public void setId(String id) {
                this.id = id;
            }

            public String getNickname() {
                return nickname;
            }

            public void setNickname(String nickname) {
                this.nickname = nickname;
            }

            public String getPortraitUri() {
                return portraitUri;
            }

            public void setPortraitUri(String portraitUri) {
                this.portraitUri = portraitUri;
            }
        }
    }
}
