/*
 * Stand-in for the IM cloud service (not the app's code): it issues the IM tokens that the app's
 * server asks for and keeps, in memory per JVM, what every user of this run sends, so that the IM
 * SDK stand-in (RongIM, RongIMClient) of another user of the same run sees it.
 *
 * Per user it keeps that user's conversations (type + target, pinned flag) and that user's copy of
 * every message (local message id, cloud UId, direction, local extra, read flag) and blacklist.
 * A private message goes to its target (unless the target blacklisted the sender), a group message
 * to the group's members (ImCloud.setGroupMembers, called by the app's server stand-in), a
 * directional one only to the listed members; a message to oneself is only kept once. The
 * blacklist applies to private messages. The receiver's copy is rebuilt from the sender's
 * encode() bytes through the registered type's (byte[]) constructor. The client stand-in
 * (RongIMClient) listens for messages delivered to the connected user.
 */
package io.rong.imlib;

import android.net.Uri;
import android.text.TextUtils;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.CommandNotificationMessage;
import io.rong.message.ContactNotificationMessage;
import io.rong.message.ImageMessage;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.SightMessage;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ImCloud {
    private static final Map<String, String> USER_BY_TOKEN = new ConcurrentHashMap<>();

    private static final Object LOCK = new Object();
    private static final Map<String, UserInfo> USERS = new HashMap<>();
    private static final Map<String, List<String>> GROUP_MEMBERS = new HashMap<>();
    private static final Map<String, String> GROUP_NAMES = new HashMap<>();
    private static final Map<String, Class<? extends MessageContent>> TYPES = new HashMap<>();
    private static final Map<String, Store> STORES = new HashMap<>();
    private static int nextMessageId = 1;
    private static long lastTime;
    private static volatile Listener listener;

    /** What the client stand-in hears: messages delivered to, or recalled from, a user. */
    public interface Listener {
        void onReceived(String userId, Message message);

        void onRecalled(String userId, Message message);
    }

    /** A send the cloud refused, with the reason. */
    public static final class Rejected extends Exception {
        public final RongIMClient.ErrorCode code;

        Rejected(RongIMClient.ErrorCode code) {
            super(code.getMessage());
            this.code = code;
        }
    }

    private static final class ConvState {
        final Conversation.ConversationType type;
        final String targetId;
        boolean top;

        ConvState(Conversation.ConversationType type, String targetId) {
            this.type = type;
            this.targetId = targetId;
        }
    }

    private static final class Store {
        final Map<String, ConvState> conversations = new LinkedHashMap<>();
        final List<Message> messages = new ArrayList<>();
        final Set<String> blacklist = new HashSet<>();
    }

    static {
        registerMessageType(TextMessage.class);
        registerMessageType(InformationNotificationMessage.class);
        registerMessageType(ContactNotificationMessage.class);
        registerMessageType(CommandNotificationMessage.class);
        registerMessageType(RichContentMessage.class);
        registerMessageType(SightMessage.class);
        registerMessageType(ImageMessage.class);
    }

    private ImCloud() {
    }

    // ---- users and tokens ----

    /** What the app's server calls to register a user and get the token that user connects with. */
    public static String getToken(String userId, String name, String portraitUri) {
        String token = UUID.randomUUID().toString().replace("-", "");
        USER_BY_TOKEN.put(token, userId);
        synchronized (LOCK) {
            USERS.put(userId, new UserInfo(userId, name,
                    TextUtils.isEmpty(portraitUri) ? null : Uri.parse(portraitUri)));
        }
        return token;
    }

    /** The user a token was issued for, or null for a token this cloud never issued. */
    public static String userIdForToken(String token) {
        return token == null ? null : USER_BY_TOKEN.get(token);
    }

    /** The name and portrait the user was registered with (latest getToken), or null. */
    public static UserInfo getUserInfo(String userId) {
        synchronized (LOCK) {
            UserInfo info = userId == null ? null : USERS.get(userId);
            return info == null ? null : new UserInfo(info.getUserId(), info.getName(), info.getPortraitUri());
        }
    }

    // ---- groups ----

    /** Sets who is in a group (replacing the earlier list); group messages reach these users. */
    public static void setGroupMembers(String groupId, List<String> memberIds) {
        synchronized (LOCK) {
            if (memberIds == null) {
                GROUP_MEMBERS.remove(groupId);
            } else {
                GROUP_MEMBERS.put(groupId, new ArrayList<>(memberIds));
            }
        }
    }

    public static List<String> getGroupMembers(String groupId) {
        synchronized (LOCK) {
            List<String> members = GROUP_MEMBERS.get(groupId);
            return members == null ? Collections.<String>emptyList() : new ArrayList<>(members);
        }
    }

    /** The group's display name, shown as the title of its conversation. */
    public static void setGroupName(String groupId, String name) {
        synchronized (LOCK) {
            GROUP_NAMES.put(groupId, name);
        }
    }

    public static String getGroupName(String groupId) {
        synchronized (LOCK) {
            return GROUP_NAMES.get(groupId);
        }
    }

    // ---- message types ----

    /** Makes a @MessageTag type known, so that receivers can rebuild it from its bytes. */
    public static void registerMessageType(Class<? extends MessageContent> type) {
        MessageTag tag = type.getAnnotation(MessageTag.class);
        if (tag == null) {
            throw new IllegalArgumentException(type.getName() + " has no @MessageTag");
        }
        try {
            type.getConstructor(byte[].class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(type.getName() + " has no public (byte[]) constructor");
        }
        synchronized (LOCK) {
            TYPES.put(tag.value(), type);
        }
    }

    private static int flagOf(String objectName) {
        Class<? extends MessageContent> type = TYPES.get(objectName);
        return type == null ? MessageTag.NONE : type.getAnnotation(MessageTag.class).flag();
    }

    private static String registeredName(MessageContent content) throws Rejected {
        MessageTag tag = content.getClass().getAnnotation(MessageTag.class);
        if (tag == null || TYPES.get(tag.value()) != content.getClass()) {
            throw new Rejected(RongIMClient.ErrorCode.MESSAGE_TYPE_NOT_REGISTERED);
        }
        return tag.value();
    }

    private static MessageContent decode(String objectName, byte[] data) throws Rejected {
        try {
            return TYPES.get(objectName).getConstructor(byte[].class).newInstance((Object) data);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new Rejected(RongIMClient.ErrorCode.MESSAGE_DECODE_FAILED);
        }
    }

    // ---- sending ----

    /**
     * Sends as senderId. Receivers: PRIVATE and SYSTEM the target, GROUP the group's other members;
     * with onlyTo set, only those of them listed. Returns the sender's copy (stored in the sender's
     * conversation unless the type is not persisted).
     */
    public static Message send(String senderId, Conversation.ConversationType type, String targetId,
                               MessageContent content, String[] onlyTo) throws Rejected {
        return deliver(senderId, type, targetId, content, onlyTo, true, null);
    }

    /**
     * What the app's server stand-in calls to put a notice (e.g. ContactNotificationMessage,
     * CommandNotificationMessage) into toUserId's SYSTEM conversation with fromUserId. Returns
     * the receiver's copy; throws IllegalArgumentException if the cloud refuses it.
     */
    public static Message publishSystemMessage(String fromUserId, String toUserId, MessageContent content) {
        Map<String, Message> received = new LinkedHashMap<>();
        try {
            deliver(fromUserId, Conversation.ConversationType.SYSTEM, toUserId, content, null, false, received);
        } catch (Rejected e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return received.get(toUserId);
    }

    private static Message deliver(String senderId, Conversation.ConversationType type, String targetId,
                                   MessageContent content, String[] onlyTo, boolean keepSenderCopy,
                                   Map<String, Message> receivedOut) throws Rejected {
        if (TextUtils.isEmpty(senderId)) {
            throw new Rejected(RongIMClient.ErrorCode.NOT_CONNECTED);
        }
        if (type == null || TextUtils.isEmpty(targetId) || content == null) {
            throw new Rejected(RongIMClient.ErrorCode.PARAMETER_ERROR);
        }
        byte[] data = content.encode();
        Map<String, Message> delivered = new LinkedHashMap<>();
        Message senderCopy;
        synchronized (LOCK) {
            String objectName = registeredName(content);
            List<String> receivers = new ArrayList<>();
            if (type == Conversation.ConversationType.PRIVATE || type == Conversation.ConversationType.SYSTEM) {
                if (type == Conversation.ConversationType.PRIVATE && store(targetId).blacklist.contains(senderId)) {
                    throw new Rejected(RongIMClient.ErrorCode.REJECTED_BY_BLACKLIST);
                }
                if (!targetId.equals(senderId)) {
                    receivers.add(targetId);
                }
            } else if (type == Conversation.ConversationType.GROUP) {
                List<String> members = GROUP_MEMBERS.get(targetId);
                if (members == null || !members.contains(senderId)) {
                    throw new Rejected(RongIMClient.ErrorCode.NOT_IN_GROUP);
                }
                receivers.addAll(members);
                receivers.remove(senderId);
            } else {
                throw new Rejected(RongIMClient.ErrorCode.PARAMETER_ERROR);
            }
            if (onlyTo != null) {
                receivers.retainAll(Arrays.asList(onlyTo));
            }
            boolean persisted = (flagOf(objectName) & MessageTag.ISPERSISTED) != 0;
            String uid = UUID.randomUUID().toString();
            long time = now();

            senderCopy = new Message();
            senderCopy.setConversationType(type);
            senderCopy.setTargetId(targetId);
            senderCopy.setMessageDirection(Message.MessageDirection.SEND);
            senderCopy.setSenderUserId(senderId);
            senderCopy.setSentTime(time);
            senderCopy.setObjectName(objectName);
            senderCopy.setUId(uid);
            senderCopy.setContent(content);
            senderCopy.setRead(true);
            if (keepSenderCopy && persisted) {
                add(senderId, senderCopy);
            }

            for (String receiver : receivers) {
                Message copy = new Message(senderCopy);
                copy.setMessageId(-1);
                copy.setContent(decode(objectName, data));
                copy.setMessageDirection(Message.MessageDirection.RECEIVE);
                copy.setRead(false);
                if (type != Conversation.ConversationType.GROUP) {
                    copy.setTargetId(senderId);
                }
                if (persisted) {
                    add(receiver, copy);
                }
                delivered.put(receiver, new Message(copy));
            }
            senderCopy = new Message(senderCopy);
        }
        if (receivedOut != null) {
            receivedOut.putAll(delivered);
        }
        Listener l = listener;
        if (l != null) {
            for (Map.Entry<String, Message> e : delivered.entrySet()) {
                l.onReceived(e.getKey(), e.getValue());
            }
        }
        return senderCopy;
    }

    /** Puts a message into ownerId's own conversation only (nothing is sent). */
    public static Message insert(String ownerId, Conversation.ConversationType type, String targetId,
                                 String senderUserId, MessageContent content) throws Rejected {
        if (TextUtils.isEmpty(ownerId)) {
            throw new Rejected(RongIMClient.ErrorCode.NOT_CONNECTED);
        }
        if (type == null || TextUtils.isEmpty(targetId) || content == null) {
            throw new Rejected(RongIMClient.ErrorCode.PARAMETER_ERROR);
        }
        synchronized (LOCK) {
            Message message = new Message();
            message.setConversationType(type);
            message.setTargetId(targetId);
            message.setSenderUserId(senderUserId);
            message.setMessageDirection(ownerId.equals(senderUserId)
                    ? Message.MessageDirection.SEND : Message.MessageDirection.RECEIVE);
            message.setSentTime(now());
            message.setObjectName(registeredName(content));
            message.setUId(UUID.randomUUID().toString());
            message.setContent(content);
            message.setRead(true);
            add(ownerId, message);
            return new Message(message);
        }
    }

    /** Takes a sent message back: every copy of it goes, and its receivers hear of it. */
    public static boolean recallMessage(String senderId, String uid) {
        Map<String, Message> recalled = new LinkedHashMap<>();
        synchronized (LOCK) {
            for (Map.Entry<String, Store> e : STORES.entrySet()) {
                Iterator<Message> it = e.getValue().messages.iterator();
                while (it.hasNext()) {
                    Message m = it.next();
                    if (uid != null && uid.equals(m.getUId()) && senderId != null && senderId.equals(m.getSenderUserId())) {
                        it.remove();
                        if (!e.getKey().equals(senderId)) {
                            recalled.put(e.getKey(), new Message(m));
                        }
                    }
                }
            }
        }
        Listener l = listener;
        if (l != null) {
            for (Map.Entry<String, Message> e : recalled.entrySet()) {
                l.onRecalled(e.getKey(), e.getValue());
            }
        }
        return !recalled.isEmpty();
    }

    private static long now() {
        long t = System.currentTimeMillis();
        lastTime = t > lastTime ? t : lastTime + 1;
        return lastTime;
    }

    private static Store store(String userId) {
        Store store = STORES.get(userId);
        if (store == null) {
            store = new Store();
            STORES.put(userId, store);
        }
        return store;
    }

    private static String key(Conversation.ConversationType type, String targetId) {
        return type.getValue() + ":" + targetId;
    }

    private static void add(String userId, Message message) {
        message.setMessageId(nextMessageId++);
        Store store = store(userId);
        store.messages.add(message);
        String key = key(message.getConversationType(), message.getTargetId());
        if (!store.conversations.containsKey(key)) {
            store.conversations.put(key, new ConvState(message.getConversationType(), message.getTargetId()));
        }
    }

    // ---- what a user's client reads and changes ----

    /** The user's conversations of those types (all types when none given): pinned first, then newest. */
    public static List<Conversation> conversations(String userId, Conversation.ConversationType... types) {
        List<Conversation.ConversationType> wanted = types == null || types.length == 0
                ? null : Arrays.asList(types);
        List<Conversation> result = new ArrayList<>();
        synchronized (LOCK) {
            Store store = STORES.get(userId);
            if (store == null) {
                return result;
            }
            for (ConvState state : store.conversations.values()) {
                if (wanted != null && !wanted.contains(state.type)) {
                    continue;
                }
                Conversation conversation = new Conversation(state.type, state.targetId);
                conversation.setTop(state.top);
                int unread = 0;
                for (Message m : store.messages) {
                    if (m.getConversationType() != state.type || !m.getTargetId().equals(state.targetId)) {
                        continue;
                    }
                    conversation.setLatestMessage(m.getContent());
                    conversation.setLatestMessageId(m.getMessageId());
                    conversation.setSenderUserId(m.getSenderUserId());
                    conversation.setSentTime(m.getSentTime());
                    if (!m.isRead() && (flagOf(m.getObjectName()) & MessageTag.ISCOUNTED) != 0) {
                        unread++;
                    }
                }
                conversation.setUnreadMessageCount(unread);
                result.add(conversation);
            }
        }
        Collections.sort(result, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation a, Conversation b) {
                if (a.isTop() != b.isTop()) {
                    return a.isTop() ? -1 : 1;
                }
                return Long.compare(b.getSentTime(), a.getSentTime());
            }
        });
        return result;
    }

    /** The user's messages of one conversation, oldest first. */
    public static List<Message> messages(String userId, Conversation.ConversationType type, String targetId) {
        List<Message> result = new ArrayList<>();
        synchronized (LOCK) {
            Store store = STORES.get(userId);
            if (store != null) {
                for (Message m : store.messages) {
                    if (m.getConversationType() == type && m.getTargetId().equals(targetId)) {
                        result.add(new Message(m));
                    }
                }
            }
        }
        return result;
    }

    public static Message findMessage(String userId, int messageId) {
        synchronized (LOCK) {
            Message m = find(userId, messageId);
            return m == null ? null : new Message(m);
        }
    }

    private static Message find(String userId, int messageId) {
        Store store = STORES.get(userId);
        if (store != null) {
            for (Message m : store.messages) {
                if (m.getMessageId() == messageId) {
                    return m;
                }
            }
        }
        return null;
    }

    /** Deletes those of the user's messages; false if none of the ids was the user's. */
    public static boolean deleteMessages(String userId, int[] messageIds) {
        if (messageIds == null) {
            return false;
        }
        boolean any = false;
        synchronized (LOCK) {
            for (int id : messageIds) {
                Message m = find(userId, id);
                if (m != null) {
                    STORES.get(userId).messages.remove(m);
                    any = true;
                }
            }
        }
        return any;
    }

    public static boolean setMessageExtra(String userId, int messageId, String extra) {
        synchronized (LOCK) {
            Message m = find(userId, messageId);
            if (m == null) {
                return false;
            }
            m.setExtra(extra);
            return true;
        }
    }

    /** Records where a media message's file is on the user's device. */
    public static boolean setMediaLocalPath(String userId, int messageId, Uri localPath) {
        synchronized (LOCK) {
            Message m = find(userId, messageId);
            if (m == null || !(m.getContent() instanceof SightMessage)) {
                return false;
            }
            ((SightMessage) m.getContent()).setLocalPath(localPath);
            return true;
        }
    }

    /** Marks the conversation's messages read. */
    public static void clearUnread(String userId, Conversation.ConversationType type, String targetId) {
        synchronized (LOCK) {
            Store store = STORES.get(userId);
            if (store != null) {
                for (Message m : store.messages) {
                    if (m.getConversationType() == type && m.getTargetId().equals(targetId)) {
                        m.setRead(true);
                    }
                }
            }
        }
    }

    public static boolean setConversationToTop(String userId, Conversation.ConversationType type, String targetId, boolean top) {
        synchronized (LOCK) {
            Store store = STORES.get(userId);
            ConvState state = store == null ? null : store.conversations.get(key(type, targetId));
            if (state == null) {
                return false;
            }
            state.top = top;
            return true;
        }
    }

    /** Takes the conversation off the user's list; its messages stay and a new one brings it back. */
    public static boolean removeConversation(String userId, Conversation.ConversationType type, String targetId) {
        synchronized (LOCK) {
            Store store = STORES.get(userId);
            return store != null && store.conversations.remove(key(type, targetId)) != null;
        }
    }

    // ---- blacklist ----

    public static void addToBlacklist(String userId, String otherId) {
        synchronized (LOCK) {
            store(userId).blacklist.add(otherId);
        }
    }

    public static void removeFromBlacklist(String userId, String otherId) {
        synchronized (LOCK) {
            store(userId).blacklist.remove(otherId);
        }
    }

    public static boolean isInBlacklist(String userId, String otherId) {
        synchronized (LOCK) {
            Store store = STORES.get(userId);
            return store != null && store.blacklist.contains(otherId);
        }
    }

    /** Forgets every token, user, group, conversation and message (message types stay registered). */
    public static void reset() {
        USER_BY_TOKEN.clear();
        synchronized (LOCK) {
            USERS.clear();
            GROUP_MEMBERS.clear();
            GROUP_NAMES.clear();
            STORES.clear();
        }
    }

    /** Set by the client stand-in. */
    public static void setListener(Listener l) {
        listener = l;
    }
}
