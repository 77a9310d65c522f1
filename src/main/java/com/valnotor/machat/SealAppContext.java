package com.valnotor.machat;

import android.app.Activity;
import android.content.Context;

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
import io.rong.imlib.model.Conversation;

/**
 * 融云相关的全局设置：注册自定义消息、消息模板和会话扩展栏插件；保存要一起关闭的页面
 */
public class SealAppContext {
    private static SealAppContext sInstance;
    private final List<Activity> mActivities = new ArrayList<>();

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
                if (type == Conversation.ConversationType.GROUP) {
                    return Arrays.<IPluginModule>asList(new MyWalletRedGroupEnvelopePlugin(), new AlbumPlugin());
                }
                if (type == Conversation.ConversationType.PRIVATE) {
                    return Arrays.<IPluginModule>asList(new MyWalletRedSingleEnvelopePlugin(), new RedSingleEnvelopePlugin(),
                            new RedSingleEnvelopePluginNew(), new TelPhoneEnvelopePlugin(), new AlbumPlugin());
                }
                return null;
            }
        });
    }

    public void pushActivity(Activity activity) {
        mActivities.add(activity);
    }

    /** 关闭保存的页面 */
    public void popAllActivity() {
        for (Activity activity : mActivities) {
            activity.finish();
        }
        mActivities.clear();
    }
}
