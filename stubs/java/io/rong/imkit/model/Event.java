/*
 * Stand-in for the IM SDK (io.rong.*): the events the kit posts on its EventBus: a message
 * delivered to the connected user, a message its sender recalled, messages the user deleted, a
 * message the user inserted locally.
 */
package io.rong.imkit.model;

import io.rong.imlib.model.Message;

public class Event {

    public static class OnReceiveMessageEvent {
        private final Message message;

        public OnReceiveMessageEvent(Message message) {
            this.message = message;
        }

        public Message getMessage() {
            return message;
        }
    }

    public static class RemoteMessageRecallEvent {
        private final int messageId;
        private final Message message;

        public RemoteMessageRecallEvent(int messageId, Message message) {
            this.messageId = messageId;
            this.message = message;
        }

        /** The local id the recalled message had. */
        public int getMessageId() {
            return messageId;
        }

        public Message getMessage() {
            return message;
        }
    }

    public static class MessageDeleteEvent {
        private final int[] messageIds;

        public MessageDeleteEvent(int[] messageIds) {
            this.messageIds = messageIds;
        }

        public int[] getMessageIds() {
            return messageIds;
        }
    }

    public static class MessageInsertEvent {
        private final Message message;

        public MessageInsertEvent(Message message) {
            this.message = message;
        }

        public Message getMessage() {
            return message;
        }
    }
}
