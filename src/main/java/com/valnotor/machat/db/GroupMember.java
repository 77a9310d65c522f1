/*
 * Immutable group member record. SealUserInfoManager.getGroupMembers builds one from each server
 * result entry. Unlike Friend, the portrait is kept as a plain string.
 */
package com.valnotor.machat.db;

/**
 * 群成员
 */
public class GroupMember {

    private String groupId;
    private String userId;
    private String name;
    private String portraitUri;

    public GroupMember(String groupId, String userId, String name, String portraitUri) {
        this.groupId = groupId;
        this.userId = userId;
        this.name = name;
        this.portraitUri = portraitUri;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getPortraitUri() {
        return portraitUri;
    }
}
