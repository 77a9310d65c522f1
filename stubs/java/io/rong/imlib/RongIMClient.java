/*
 * Stand-in for the IM SDK (io.rong.*): the IM client. connect(token) asks the IM cloud stand-in
 * (ImCloud) which user the token was issued for and makes that user the connected one; every other
 * call reads or changes that user's part of ImCloud. Callbacks are answered on the main thread.
 * Messages the cloud delivers to the connected user go first to the app's OnReceiveMessageListener
 * (on the delivering thread, as the SDK's receive thread), then are posted as
 * Event.OnReceiveMessageEvent (recalls as Event.RemoteMessageRecallEvent) on the kit's EventBus,
 * and their senders' UserInfo goes into RongUserInfoManager. Messages delivered to a user while
 * another one (or nobody) is connected wait, per user, and are handed over the same way, in the
 * order they came and with left counting down to 0, when that user connects (after the
 * ConnectCallback's onSuccess); each message is handed over once.
 */
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;

import io.rong.eventbus.EventBus;
import io.rong.imkit.model.Event;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RongIMClient {

    /**
     * The numbers here belong to this stub. The SDK's ErrorCode uses other values, so comparing
     * getValue() against SDK error numbers will not match.
     */
    public enum ErrorCode {
        UNKNOWN(-1, "unknown error"),
        PARAMETER_ERROR(1, "parameter error"),
        NOT_CONNECTED(2, "not connected"),
        MESSAGE_TYPE_NOT_REGISTERED(3, "message type not registered"),
        MESSAGE_DECODE_FAILED(4, "message could not be decoded"),
        REJECTED_BY_BLACKLIST(5, "rejected by the receiver's blacklist"),
        NOT_IN_GROUP(6, "not a member of the group"),
        MESSAGE_NOT_FOUND(7, "message not found"),
        MEDIA_DOWNLOAD_FAILED(8, "media download failed");

        private final int value;
        private final String message;

        ErrorCode(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }
    }

    public enum BlacklistStatus {
        IN_BLACK_LIST, NOT_IN_BLACK_LIST
    }

    public abstract static class ConnectCallback {
        public abstract void onTokenIncorrect();

        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class OperationCallback {
        public abstract void onSuccess();

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class SendMessageCallback {
        public abstract void onSuccess(Integer messageId);

        public abstract void onError(Integer messageId, ErrorCode errorCode);
    }

    /** What the app hears of each message delivered to the connected user. */
    public interface OnReceiveMessageListener {
        boolean onReceived(Message message, int left);
    }

    private static final RongIMClient INSTANCE = new RongIMClient();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile OnReceiveMessageListener receiveListener;
    /** Per user, the messages delivered that the user's app has not been handed yet. */
    private static final Map<String, List<Message>> WAITING = new HashMap<>();
    /** The connected user whose waiting messages have been handed over; new ones go straight on. */
    private static String handingOverTo;
    private volatile String currentUserId;

    static {
        ImCloud.setListener(new ImCloud.Listener() {
            @Override
            public void onReceived(String userId, final Message message) {
                if (userId == null) {
                    return;
                }
                synchronized (WAITING) {
                    if (!userId.equals(handingOverTo)) {
                        List<Message> waiting = WAITING.get(userId);
                        if (waiting == null) {
                            waiting = new ArrayList<>();
                            WAITING.put(userId, waiting);
                        }
                        waiting.add(message);
                        return;
                    }
                }
                handOver(message, 0);
            }

            @Override
            public void onRecalled(String userId, Message message) {
                if (userId != null && userId.equals(INSTANCE.currentUserId)) {
                    EventBus.getDefault().post(new Event.RemoteMessageRecallEvent(message.getMessageId(), message));
                }
            }
        });
    }

    protected RongIMClient() {
    }

    private static void handOver(Message message, int left) {
        MessageContent content = message.getContent();
        if (content != null && content.getUserInfo() != null) {
            RongUserInfoManager.getInstance().setUserInfo(content.getUserInfo());
        }
        OnReceiveMessageListener l = receiveListener;
        if (l != null) {
            l.onReceived(message, left);
        }
        EventBus.getDefault().post(new Event.OnReceiveMessageEvent(message));
    }

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveListener = listener;
    }

    /** Runs r on the main thread, after the current call returns. */
    public static void runOnMain(Runnable r) {
        MAIN.post(r);
    }

    /** Connects as the user the token was issued for; answers on the main thread. */
    public static RongIMClient connect(final String token, final ConnectCallback callback) {
        final String userId = ImCloud.userIdForToken(token);
        if (userId != null) {
            INSTANCE.currentUserId = userId;
            synchronized (WAITING) {
                handingOverTo = null;
            }
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (userId == null) {
                    if (callback != null) {
                        callback.onTokenIncorrect();
                    }
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(userId);
                }
                List<Message> waiting;
                synchronized (WAITING) {
                    if (!userId.equals(INSTANCE.currentUserId)) {
                        return;
                    }
                    handingOverTo = userId;
                    waiting = WAITING.remove(userId);
                }
                for (int i = 0; waiting != null && i < waiting.size(); i++) {
                    handOver(waiting.get(i), waiting.size() - 1 - i);
                }
            }
        });
        return INSTANCE;
    }

    /** The connected user's id, or null before connect. */
    public String getCurrentUserId() {
        return currentUserId;
    }

    public void getConversationList(final ResultCallback<List<Conversation>> callback, Conversation.ConversationType... types) {
        final String userId = currentUserId;
        final List<Conversation> list = userId == null ? null : ImCloud.conversations(userId, types);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (list == null) {
                    callback.onError(ErrorCode.NOT_CONNECTED);
                } else {
                    callback.onSuccess(list);
                }
            }
        });
    }

    /** The connected user's messages of one conversation, oldest first (empty before connect). */
    public List<Message> getMessages(Conversation.ConversationType type, String targetId) {
        return ImCloud.messages(currentUserId, type, targetId);
    }

    public void deleteMessages(final int[] messageIds, final ResultCallback<Boolean> callback) {
        final String userId = currentUserId;
        final boolean deleted = userId != null && ImCloud.deleteMessages(userId, messageIds);
        if (deleted) {
            EventBus.getDefault().post(new Event.MessageDeleteEvent(messageIds));
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (userId == null) {
                    callback.onError(ErrorCode.NOT_CONNECTED);
                } else if (!deleted) {
                    callback.onError(ErrorCode.MESSAGE_NOT_FOUND);
                } else {
                    callback.onSuccess(true);
                }
            }
        });
    }

    /** Stores the local extra of one of the connected user's messages; false if there is no such message. */
    public boolean setMessageExtra(int messageId, String extra) {
        return currentUserId != null && ImCloud.setMessageExtra(currentUserId, messageId, extra);
    }

    /** Sends content to the conversation; pushContent/pushData are for offline pushes, which this cloud has not. */
    public void sendMessage(Conversation.ConversationType type, String targetId, MessageContent content,
                            String pushContent, String pushData, final SendMessageCallback callback) {
        Message sent = null;
        ErrorCode error = null;
        try {
            sent = ImCloud.send(currentUserId, type, targetId, content, null);
        } catch (ImCloud.Rejected e) {
            error = e.code;
        }
        final Integer messageId = sent == null ? -1 : sent.getMessageId();
        final ErrorCode code = error;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (code == null) {
                    callback.onSuccess(messageId);
                } else {
                    callback.onError(messageId, code);
                }
            }
        });
    }
}
