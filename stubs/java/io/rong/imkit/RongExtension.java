/*
 * Stand-in for the IM SDK (io.rong.*): the input panel under a conversation (text input, send,
 * one button per plugin), built by ConversationFragment. Plugins get it in onClick to learn
 * which conversation they act on.
 */
package io.rong.imkit;

import android.content.Context;
import android.widget.LinearLayout;

import io.rong.imlib.model.Conversation;

public class RongExtension extends LinearLayout {
    private final Conversation.ConversationType conversationType;
    private final String targetId;

    public RongExtension(Context context, Conversation.ConversationType conversationType, String targetId) {
        super(context);
        setOrientation(VERTICAL);
        this.conversationType = conversationType;
        this.targetId = targetId;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }
}
