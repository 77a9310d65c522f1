/*
 * Global RongIM setup plus a shared list of open screens. init registers three custom message
 * classes and their display templates. It registers one extension module that picks the input-bar
 * plugins by conversation type, and sets this singleton as the receive listener. onReceived then
 * keeps local friend data and post notices in step with incoming contact and command messages.
 * pushActivity and popAllActivity let callers close a group of screens at once.
 */
package com.valnotor.machat;

import android.app.Activity;
import android.content.Context;

import com.valnotor.machat.server.broadcast.BroadcastManager;
import com.valnotor.machat.server.pinyin.CharacterParser;
import com.valnotor.machat.utils.extend.AlbumPlugin;
import com.valnotor.machat.utils.extend.JrmfRedPacketMessage;
import com.valnotor.machat.utils.extend.JrmfRedPacketMessageProvider;
import com.valnotor.machat.utils.extend.JrmfRedPacketOpenMessageProvider;
import com.valnotor.machat.utils.extend.JrmfRedPacketOpenedMessage;
import com.valnotor.machat.utils.extend.JrmfTransferAccountMessageProvider;
import com.valnotor.machat.utils.extend.JrmfTransferAccountsMessage;
import com.valnotor.machat.utils.extend.MyWalletRedGroupEnvelopePlugin;
import com.valnotor.machat.utils.extend.MyWalletRedSingleEnvelopePlugin;
import com.valnotor.machat.utils.extend.RedSingleEnvelopePlugin;
import com.valnotor.machat.utils.extend.RedSingleEnvelopePluginNew;
import com.valnotor.machat.utils.extend.TelPhoneEnvelopePlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.rong.imkit.IExtensionModule;
import io.rong.imkit.RongExtensionManager;
import io.rong.imkit.RongIM;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.CommandNotificationMessage;
import io.rong.message.ContactNotificationMessage;

/**
 * 融云相关的全局设置：注册自定义消息、消息模板和会话扩展栏插件，接收消息；保存要一起关闭的页面
 */
public class SealAppContext implements RongIMClient.OnReceiveMessageListener {
    /**
     * Created lazily by the synchronized getInstance, so init and the receive listener share one
     * object.
     */
    private static SealAppContext sInstance;
    /**
     * Grows with each pushActivity call and is emptied only by popAllActivity.
     */
    private final List<Activity> mActivities = new ArrayList<>();
    /**
     * Set by init; onReceived uses it for SharedPreferences and broadcasts.
     */
    private Context mContext;

    public static synchronized SealAppContext getInstance() {
        if (sInstance == null) {
            sInstance = new SealAppContext();
        }
        return sInstance;
    }

    public static void init(Context context) {
        RongIM.registerMessageType(JrmfRedPacketMessage.class);
        RongIM.registerMessageType(JrmfRedPacketOpenedMessage.class);
        RongIM.registerMessageType(JrmfTransferAccountsMessage.class);
        RongIM.registerMessageTemplate(new JrmfRedPacketMessageProvider());
        RongIM.registerMessageTemplate(new JrmfRedPacketOpenMessageProvider());
        RongIM.registerMessageTemplate(new JrmfTransferAccountMessageProvider());
        RongExtensionManager.getInstance().registerExtensionModule(new IExtensionModule() {
            @Override
            public List<IPluginModule> getPluginModules(Conversation.ConversationType type) {
                // Group chats get two plugins: the group red-envelope plugin and the album plugin.
                if (type == Conversation.ConversationType.GROUP) {
                    return Arrays.<IPluginModule>asList(new MyWalletRedGroupEnvelopePlugin(), new AlbumPlugin());
                }
                // Private chats get five plugins, ending with the album plugin.
                if (type == Conversation.ConversationType.PRIVATE) {
                    return Arrays.<IPluginModule>asList(new MyWalletRedSingleEnvelopePlugin(), new RedSingleEnvelopePlugin(),
                            new RedSingleEnvelopePluginNew(), new TelPhoneEnvelopePlugin(), new AlbumPlugin());
                }
                // Any other conversation type gets no plugin list from this module.
                return null;
            }
        });
        // The context is stored before the listener is registered, so mContext is set by the time
        // onReceived can first run.
        getInstance().mContext = context;
        RongIM.setOnReceiveMessageListener(getInstance());
    }

    /**
     * 收到消息（在收消息的线程）：对方同意了好友请求时存为本地好友；动态有新评论或赞时保存通知并告诉朋友圈页；
     * 被对方删除好友时删掉本地好友
     */
    @Override
    public boolean onReceived(Message message, int left) {
        MessageContent content = message.getContent();
        if (content instanceof ContactNotificationMessage) {
            // Only an accept-response operation adds a friend. The friend is built from the
            // UserInfo carried on the message and written with replace-on-conflict, so a repeat
            // accept overwrites the row.
            if (ContactNotificationMessage.CONTACT_OPERATION_ACCEPT_RESPONSE.equals(((ContactNotificationMessage) content).getOperation())) {
                SealUserInfoManager.getInstance().addFriend(CharacterParser.getInstance().generateFriendFromUserInfo(content.getUserInfo()));
            }
        } else if (content instanceof CommandNotificationMessage) {
            CommandNotificationMessage command = (CommandNotificationMessage) content;
            if ("post_comment_msg".equals(command.getName())) {
                // The latest notice data overwrites "notice_json" in the "config" preferences
                // before the broadcast. A screen that is not listening can still read it later.
                mContext.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("notice_json", command.getData()).apply();
                BroadcastManager.getInstance(mContext).sendBroadcast("post_notice", command.getData());
            } else if ("friend_del".equals(command.getName())) {
                // The friend removed is the message's sender, not an id taken from the command
                // data.
                SealUserInfoManager.getInstance().deleteFriend(message.getSenderUserId());
            }
        }
        // Always returns false whatever the message type.
        return false;
    }

    public void pushActivity(Activity activity) {
        // No duplicate check, so pushing the same activity twice makes popAllActivity call finish
        // on it twice.
        mActivities.add(activity);
    }

    /** 关闭保存的页面 */
    public void popAllActivity() {
        // Every stored activity is finished before the list is cleared. References are dropped
        // only after all finish calls.
        for (Activity activity : mActivities) {
            activity.finish();
        }
        mActivities.clear();
    }
}
