/*
 * Holds a sender id, a target id and a conversation type in static fields, shared by any code that
 * sets or reads them.
 */
package com.valnotor.machat.utils.extend;

import io.rong.imlib.model.Conversation;

/**
 * des:记录id 和 目标id
 */
public class SendUser {
    public static String sendUserId;
    public static String targetId;
    public static Conversation.ConversationType conversationType;

	
}
