/*
 * Stand-in for the IM SDK (io.rong.*): the kit's entry point. init(context) sets up the kit's
 * context and image loader; setOnReceiveMessageListener and connect hand on to RongIMClient
 * (token -> user of the IM cloud stand-in); the message, conversation and blacklist calls act on
 * the connected user's part of ImCloud and answer on the main thread; registerMessageType /
 * registerMessageTemplate make the app's message types and providers known; startPrivateChat /
 * startGroupChat open the conversation screen (ConversationActivity); downloadMediaMessage copies
 * a SightMessage's media URL (file:// or http) into the app's cache and sets its local path.
 */
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.rong.eventbus.EventBus;
import io.rong.imageloader.core.ImageLoader;
import io.rong.imkit.model.Event;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.ImCloud;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.SightMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RongIM {
    private static final RongIM INSTANCE = new RongIM();

    /** Downloads running, by message key; the flag is set to cancel. */
    private final Map<String, boolean[]> downloads = new HashMap<>();

    private RongIM() {
    }

    /** Sets up the kit; the app calls it once at start. */
    public static void init(Context context) {
        // Only the context and the image loader are set up here, and no app key is read or
        // checked, unlike the SDK's init, which needs an app key.
        RongContext.init(context);
        ImageLoader.getInstance().init(RongContext.getInstance());
    }

    public static RongIM getInstance() {
        return INSTANCE;
    }

    public static void connect(String token, RongIMClient.ConnectCallback callback) {
        RongIMClient.connect(token, callback);
    }

    public static void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener) {
        RongIMClient.setOnReceiveMessageListener(listener);
    }

    public RongIMClient getRongIMClient() {
        return RongIMClient.getInstance();
    }

    public String getCurrentUserId() {
        return RongIMClient.getInstance().getCurrentUserId();
    }

    public void refreshUserInfoCache(UserInfo userInfo) {
        RongUserInfoManager.getInstance().setUserInfo(userInfo);
    }

    /** Makes a @MessageTag message type (with a public (byte[]) constructor) sendable and receivable. */
    public static void registerMessageType(Class<? extends MessageContent> type) {
        ImCloud.registerMessageType(type);
    }

    /** Makes a provider (with @ProviderTag) show its message type; call after init. */
    public static void registerMessageTemplate(IContainerItemProvider.MessageProvider<?> provider) {
        if (RongContext.getInstance() == null) {
            throw new IllegalStateException("RongIM.init has not been called");
        }
        RongContext.getInstance().registerMessageTemplate(provider);
    }

    // ---- conversation screen ----

    public void startPrivateChat(Context context, String targetUserId, String title) {
        startConversation(context, Conversation.ConversationType.PRIVATE, targetUserId, title);
    }

    public void startGroupChat(Context context, String groupId, String title) {
        startConversation(context, Conversation.ConversationType.GROUP, groupId, title);
    }

    /** Opens the conversation screen (ConversationActivity); an empty title is filled from the target's name. */
    public void startConversation(Context context, Conversation.ConversationType type, String targetId, String title) {
        if (context == null || type == null || targetId == null) {
            throw new IllegalArgumentException("context, type and targetId are required");
        }
        Intent intent = new Intent(context, ConversationActivity.class);
        intent.putExtra(ConversationActivity.EXTRA_TYPE, type.getValue());
        intent.putExtra(ConversationActivity.EXTRA_TARGET_ID, targetId);
        intent.putExtra(ConversationActivity.EXTRA_TITLE, title);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    // ---- messages ----

    /** Sends to only those of the conversation's receivers listed in userIds. */
    public void sendDirectionalMessage(Conversation.ConversationType type, String targetId, MessageContent content,
                                       String[] userIds, String pushContent, String pushData,
                                       final IRongCallback.ISendMessageCallback callback) {
        final Message attached = new Message();
        attached.setConversationType(type);
        attached.setTargetId(targetId);
        attached.setSenderUserId(getCurrentUserId());
        attached.setMessageDirection(Message.MessageDirection.SEND);
        attached.setContent(content);
        Message sent = null;
        RongIMClient.ErrorCode error = null;
        try {
            // The message goes into the in-process ImCloud on the caller's thread, so success or
            // Rejected is known before any callback is posted. The SDK sends it through its server
            // and answers later.
            sent = ImCloud.send(getCurrentUserId(), type, targetId, content, userIds);
        } catch (ImCloud.Rejected e) {
            error = e.code;
        }
        final Message result = sent == null ? attached : sent;
        final RongIMClient.ErrorCode code = error;
        RongIMClient.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                callback.onAttached(result);
                if (code == null) {
                    callback.onSuccess(result);
                } else {
                    callback.onError(result, code);
                }
            }
        });
    }

    public void deleteMessages(int[] messageIds, RongIMClient.ResultCallback<Boolean> callback) {
        RongIMClient.getInstance().deleteMessages(messageIds, callback);
    }

    /** Puts a message into the connected user's own conversation only (nothing is sent). */
    public void insertMessage(Conversation.ConversationType type, String targetId, String senderUserId,
                              MessageContent content, final RongIMClient.ResultCallback<Message> callback) {
        Message inserted = null;
        RongIMClient.ErrorCode error = null;
        try {
            inserted = ImCloud.insert(getCurrentUserId(), type, targetId, senderUserId, content);
        } catch (ImCloud.Rejected e) {
            error = e.code;
        }
        if (inserted != null) {
            EventBus.getDefault().post(new Event.MessageInsertEvent(inserted));
        }
        final Message result = inserted;
        final RongIMClient.ErrorCode code = error;
        RongIMClient.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (code == null) {
                    callback.onSuccess(result);
                } else {
                    callback.onError(code);
                }
            }
        });
    }

    // ---- conversations ----

    public void getConversationList(RongIMClient.ResultCallback<List<Conversation>> callback,
                                    Conversation.ConversationType... types) {
        RongIMClient.getInstance().getConversationList(callback, types);
    }

    public void setConversationToTop(Conversation.ConversationType type, String targetId, boolean top,
                                     RongIMClient.ResultCallback<Boolean> callback) {
        String userId = getCurrentUserId();
        answer(callback, userId == null ? RongIMClient.ErrorCode.NOT_CONNECTED : null,
                userId != null && ImCloud.setConversationToTop(userId, type, targetId, top));
    }

    public void removeConversation(Conversation.ConversationType type, String targetId,
                                   RongIMClient.ResultCallback<Boolean> callback) {
        String userId = getCurrentUserId();
        answer(callback, userId == null ? RongIMClient.ErrorCode.NOT_CONNECTED : null,
                userId != null && ImCloud.removeConversation(userId, type, targetId));
    }

    private static <T> void answer(final RongIMClient.ResultCallback<T> callback, final RongIMClient.ErrorCode code, final T value) {
        RongIMClient.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (code == null) {
                    callback.onSuccess(value);
                } else {
                    callback.onError(code);
                }
            }
        });
    }

    private static void answer(final RongIMClient.OperationCallback callback, final RongIMClient.ErrorCode code) {
        RongIMClient.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (code == null) {
                    callback.onSuccess();
                } else {
                    callback.onError(code);
                }
            }
        });
    }

    // ---- blacklist ----

    /** The other user's messages to the connected user are refused from now on. */
    public void addToBlacklist(String userId, RongIMClient.OperationCallback callback) {
        String me = getCurrentUserId();
        if (me != null && userId != null) {
            // The blacklist lives only in ImCloud's in-process data, unlike the SDK, which keeps
            // it on its server.
            ImCloud.addToBlacklist(me, userId);
        }
        answer(callback, me == null ? RongIMClient.ErrorCode.NOT_CONNECTED
                : userId == null ? RongIMClient.ErrorCode.PARAMETER_ERROR : null);
    }

    public void removeFromBlacklist(String userId, RongIMClient.OperationCallback callback) {
        String me = getCurrentUserId();
        if (me != null && userId != null) {
            ImCloud.removeFromBlacklist(me, userId);
        }
        answer(callback, me == null ? RongIMClient.ErrorCode.NOT_CONNECTED
                : userId == null ? RongIMClient.ErrorCode.PARAMETER_ERROR : null);
    }

    /** Whether the connected user has the other user in the blacklist. */
    public void getBlacklistStatus(String userId, RongIMClient.ResultCallback<RongIMClient.BlacklistStatus> callback) {
        String me = getCurrentUserId();
        answer(callback, me == null ? RongIMClient.ErrorCode.NOT_CONNECTED : null,
                me != null && ImCloud.isInBlacklist(me, userId)
                        ? RongIMClient.BlacklistStatus.IN_BLACK_LIST : RongIMClient.BlacklistStatus.NOT_IN_BLACK_LIST);
    }

    // ---- media ----

    private static String key(Message message) {
        return message.getUId() != null ? message.getUId() : "id:" + message.getMessageId();
    }

    /**
     * Copies the SightMessage's media URL into the app's cache on a worker thread, reporting
     * progress (0..100), then sets the content's local path (also in the user's stored copy) and
     * answers onSuccess with the message; all callbacks on the main thread.
     */
    public void downloadMediaMessage(final Message message, final IRongCallback.IDownloadMediaMessageCallback callback) {
        // Only SightMessage content that has a media URL is handled. Any other content, including
        // the other media types the SDK downloads, gets PARAMETER_ERROR on the main thread.
        if (message == null || !(message.getContent() instanceof SightMessage)
                || ((SightMessage) message.getContent()).getMediaUrl() == null || RongContext.getInstance() == null) {
            RongIMClient.runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onError(message, RongIMClient.ErrorCode.PARAMETER_ERROR);
                    }
                }
            });
            return;
        }
        final SightMessage sight = (SightMessage) message.getContent();
        final String key = key(message);
        final boolean[] canceled = new boolean[1];
        synchronized (downloads) {
            downloads.put(key, canceled);
        }
        final String userId = getCurrentUserId();
        File dir = new File(RongContext.getInstance().getCacheDir(), "rong_media");
        String name = sight.getName() != null ? sight.getName() : "media_" + Math.abs(key.hashCode()) + ".mp4";
        final File target = new File(dir, Math.abs(key.hashCode()) + "_" + new File(name).getName());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    ok = copy(sight.getMediaUrl(), target, canceled, message, callback);
                } catch (IOException e) {
                    ok = false;
                }
                synchronized (downloads) {
                    downloads.remove(key);
                }
                final boolean wasCanceled;
                synchronized (canceled) {
                    wasCanceled = canceled[0];
                }
                if (!ok || wasCanceled) {
                    target.delete();
                } else {
                    Uri local = Uri.fromFile(target);
                    sight.setLocalPath(local);
                    if (userId != null) {
                        ImCloud.setMediaLocalPath(userId, message.getMessageId(), local);
                    }
                }
                final boolean success = ok;
                RongIMClient.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        if (wasCanceled) {
                            callback.onCanceled(message);
                        } else if (success) {
                            callback.onSuccess(message);
                        } else {
                            callback.onError(message, RongIMClient.ErrorCode.MEDIA_DOWNLOAD_FAILED);
                        }
                    }
                });
            }
        }, "rong-media-download").start();
    }

    private static boolean copy(Uri source, File target, boolean[] canceled, final Message message,
                                final IRongCallback.IDownloadMediaMessageCallback callback) throws IOException {
        target.getParentFile().mkdirs();
        long total;
        InputStream in;
        String scheme = source.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            File file = new File(source.getPath());
            total = file.length();
            in = new FileInputStream(file);
        } else {
            URLConnection connection = new URL(source.toString()).openConnection();
            if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() / 100 != 2) {
                return false;
            }
            total = connection.getContentLength();
            in = connection.getInputStream();
        }
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[16 * 1024];
            long done = 0;
            int lastPercent = -1;
            int n;
            while ((n = in.read(buffer)) != -1) {
                synchronized (canceled) {
                    if (canceled[0]) {
                        return false;
                    }
                }
                out.write(buffer, 0, n);
                done += n;
                if (total > 0) {
                    final int percent = (int) (done * 100 / total);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        RongIMClient.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onProgress(message, percent);
                                }
                            }
                        });
                    }
                }
            }
            return true;
        } finally {
            in.close();
            out.close();
        }
    }

    /** Stops a running download of that message; its callback then gets onCanceled. */
    public void cancelDownloadMediaMessage(Message message, RongIMClient.OperationCallback callback) {
        boolean[] flag;
        synchronized (downloads) {
            flag = message == null ? null : downloads.get(key(message));
        }
        if (flag != null) {
            synchronized (flag) {
                flag[0] = true;
            }
        }
        answer(callback, flag == null ? RongIMClient.ErrorCode.MESSAGE_NOT_FOUND : null);
    }
}
