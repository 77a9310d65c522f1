/*
 * Carries an avatar string and an int count of new messages with plain accessors; values are
 * stored as given, with no range check.
 */
package com.valnotor.machat.model;

public class PostSystemMessageBean {
    private String last_uid_avatar;
    private int  new_msg_count;

    public String getLast_uid_avatar() {
        return last_uid_avatar;
    }

    public void setLast_uid_avatar(String last_uid_avatar) {
        this.last_uid_avatar = last_uid_avatar;
    }

    public int getNew_msg_count() {
        return new_msg_count;
    }

    public void setNew_msg_count(int new_msg_count) {
        this.new_msg_count = new_msg_count;
    }
}
