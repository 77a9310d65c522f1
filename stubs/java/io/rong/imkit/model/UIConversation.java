/*
 * Stand-in for the IM SDK (io.rong.*): a conversation as a row of the conversation list: title and
 * portrait of the target, summary of the latest message, unread count, pinned flag.
 */
package io.rong.imkit.model;

import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import io.rong.imkit.RongContext;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.ImCloud;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

/**
 * Builds the row's text once, at construction. For a group the title is its group name; otherwise
 * it is the name from RongUserInfoManager, and the target id when the name is empty. The summary
 * is the kit's summary of the latest message, or empty without one. In a group it gets a "sender:
 * " prefix when the kit asks for names. The other getters read the wrapped Conversation each time
 * they are called.
 */
public class UIConversation {
    private final Conversation conversation;
    private final String title;
    private final Uri portraitUri;
    private final CharSequence content;

    public UIConversation(Conversation conversation) {
        this.conversation = conversation;
        String targetId = conversation.getTargetId();
        String name = null;
        Uri portrait = null;
        if (conversation.getConversationType() == Conversation.ConversationType.GROUP) {
            name = ImCloud.getGroupName(targetId);
        } else {
            UserInfo info = RongUserInfoManager.getInstance().getUserInfo(targetId);
            if (info != null) {
                name = info.getName();
                portrait = info.getPortraitUri();
            }
        }
        title = TextUtils.isEmpty(name) ? targetId : name;
        portraitUri = portrait;
        content = summary(conversation);
    }

    public static UIConversation obtain(Conversation conversation) {
        return new UIConversation(conversation);
    }

    private static CharSequence summary(Conversation conversation) {
        MessageContent latest = conversation.getLatestMessage();
        if (latest == null) {
            return "";
        }
        CharSequence text = RongContext.getInstance() == null ? null
                : RongContext.getInstance().getContentSummary(latest);
        if (text == null) {
            text = "";
        }
        String sender = conversation.getSenderUserId();
        if (conversation.getConversationType() == Conversation.ConversationType.GROUP
                && sender != null && RongContext.getInstance() != null
                && RongContext.getInstance().showSummaryWithName(latest)) {
            UserInfo info = latest.getUserInfo() != null ? latest.getUserInfo()
                    : RongUserInfoManager.getInstance().getUserInfo(sender);
            String name = info == null || TextUtils.isEmpty(info.getName()) ? sender : info.getName();
            return new SpannableStringBuilder(name).append(": ").append(text);
        }
        return text;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public boolean isTop() {
        return conversation.isTop();
    }

    public Conversation.ConversationType getConversationType() {
        return conversation.getConversationType();
    }

    public String getConversationTargetId() {
        return conversation.getTargetId();
    }

    public String getUIConversationTitle() {
        return title;
    }

    public Uri getIconUrl() {
        return portraitUri;
    }

    public CharSequence getConversationContent() {
        return content;
    }

    public MessageContent getMessageContent() {
        return conversation.getLatestMessage();
    }

    public int getUnReadMessageCount() {
        return conversation.getUnreadMessageCount();
    }

    public long getUIConversationTime() {
        return conversation.getSentTime();
    }
}
