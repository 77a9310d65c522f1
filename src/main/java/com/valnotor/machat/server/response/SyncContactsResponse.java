/*
 * Holds the contact-upload reply, which carries only a status code and a message.
 */
package com.valnotor.machat.server.response;

/**
 * 上传通讯录：code 0 成功
 */
public class SyncContactsResponse {

    public int code;
    public String msg;
}
