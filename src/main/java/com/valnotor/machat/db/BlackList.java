/*
 * Immutable record of one blocked user, written to the blacklist table by
 * SealUserInfoManager.addBlackList; timestamp is a boxed Long and may be null.
 */
package com.valnotor.machat.db;

/**
 * 本地黑名单中的一个用户
 */
public class BlackList {

    private String userId;
    private String status;
    private Long timestamp;

    public BlackList(String userId, String status, Long timestamp) {
        this.userId = userId;
        this.status = status;
        this.timestamp = timestamp;
    }

    public String getUserId() {
        return userId;
    }

    public String getStatus() {
        return status;
    }

    public Long getTimestamp() {
        return timestamp;
    }
}
