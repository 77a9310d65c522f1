/*
 * Stand-in for the IM SDK (io.rong.*): a conversation as listed by getConversationList (type,
 * target, latest message, pinned flag, unread count), with the conversation and public-service
 * type enums. The IM cloud stand-in (ImCloud) builds these from what it stores per user.
 */
package io.rong.imlib.model;

public class Conversation {

    /**
     * The values differ from the SDK, which also has DISCUSSION (2) and numbers GROUP 3, SYSTEM 6,
     * APP_PUBLIC_SERVICE 7 and PUBLIC_SERVICE 8.
     */
    public enum ConversationType {
        NONE(0, "none"),
        PRIVATE(1, "private"),
        GROUP(2, "group"),
        CHATROOM(3, "chatroom"),
        SYSTEM(4, "system"),
        APP_PUBLIC_SERVICE(5, "app_public_service"),
        PUBLIC_SERVICE(6, "public_service");

        private final int value;
        private final String name;

        ConversationType(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /** The type with that value; NONE for a value no type has. */
        public static ConversationType setValue(int value) {
            for (ConversationType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return NONE;
        }
    }

    /** Public-service kinds; their values are those of the matching ConversationType. */
    public enum PublicServiceType {
        UNKNOWN(0),
        APP_PUBLIC_SERVICE(ConversationType.APP_PUBLIC_SERVICE.getValue()),
        PUBLIC_SERVICE(ConversationType.PUBLIC_SERVICE.getValue());

        private final int value;

        PublicServiceType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static PublicServiceType setValue(int value) {
            for (PublicServiceType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    private ConversationType conversationType;
    private String targetId;
    private MessageContent latestMessage;
    private int latestMessageId = -1;
    private String senderUserId;
    private long sentTime;
    private boolean top;
    private int unreadMessageCount;

    public Conversation(ConversationType conversationType, String targetId) {
        this.conversationType = conversationType;
        this.targetId = targetId;
    }

    public ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    /** Content of the latest message, or null when the conversation has none. */
    public MessageContent getLatestMessage() {
        return latestMessage;
    }

    public void setLatestMessage(MessageContent latestMessage) {
        this.latestMessage = latestMessage;
    }

    public int getLatestMessageId() {
        return latestMessageId;
    }

    public void setLatestMessageId(int latestMessageId) {
        this.latestMessageId = latestMessageId;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public void setSenderUserId(String senderUserId) {
        this.senderUserId = senderUserId;
    }

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }
}
