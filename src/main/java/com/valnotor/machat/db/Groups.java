/*
 * Mutable group holder with no constructor; every field is null until its setter is called.
 */
package com.valnotor.machat.db;

/**
 * 群组：id、名称、头像地址
 */
public class Groups {

    private String groupsId;
    private String name;
    private String portraitUri;

    public String getGroupsId() {
        return groupsId;
    }

    public void setGroupsId(String groupsId) {
        this.groupsId = groupsId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPortraitUri() {
        return portraitUri;
    }

    public void setPortraitUri(String portraitUri) {
        this.portraitUri = portraitUri;
    }
}
