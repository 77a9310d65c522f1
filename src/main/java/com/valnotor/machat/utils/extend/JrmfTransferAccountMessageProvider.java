/*
 * Handles transfer messages in the chat UI by supplying a conversation-list summary, recording a
 * clicked message's sender and conversation into static SendUser fields, and offering a delete
 * dialog on long press. No item view is created. For the long-press dialog, the title comes from
 * the public-service profile in public-service conversations and from the sender's cached user
 * info otherwise. The title stays null when neither lookup returns a result.
 */
package com.valnotor.machat.utils.extend;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnotor.machat.R;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.widget.ArraysDialogFragment;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.PublicServiceProfile;
import io.rong.imlib.model.UserInfo;

/**
 * 转账消息的会话条目提供者
 */
@ProviderTag(messageContent = JrmfTransferAccountsMessage.class, showReadState = true)
public class JrmfTransferAccountMessageProvider extends IContainerItemProvider.MessageProvider<JrmfTransferAccountsMessage> {
    /**
     * Groups the views of a transfer item: background layout, amount, tip text, icon and name.
     */
    class ViewHolder {
        RelativeLayout rl_trans_bg;
        TextView tv_trans_money;
        TextView tv_trans_tip;
        ImageView iv_trans_icon;
        TextView tv_trans_name;
    }
    /**
     * Set by newView to the context it was last called with.
     */
    private Context context;
    @Override
    public View newView(Context context, ViewGroup viewGroup) {
        this.context = context;
        //不创建条目视图
        return null;
    }

    @Override
    public void bindView(View v, int position, final JrmfTransferAccountsMessage content, final UIMessage uiMessage) {

    }

    @Override
    public Spannable getContentSummary(JrmfTransferAccountsMessage data) {
        // The transfer description becomes the summary text as-is, with no styling spans added.
        String transferDesp = data.getTransferDesp();
        return new SpannableString(transferDesp);
    }

    @Override
    public void onItemClick(View view, int i, JrmfTransferAccountsMessage jrmfTransferAccountsMessage, UIMessage uiMessage) {
        // Each click overwrites these static fields with this message's sender, conversation type
        // and target, so readers of SendUser see the most recently clicked transfer message.
        SendUser.sendUserId = uiMessage.getSenderUserId();
        SendUser.conversationType = uiMessage.getConversationType();
        SendUser.targetId = uiMessage.getTargetId();
    }

    @Override
    public void onItemLongClick(View view, int i, JrmfTransferAccountsMessage jrmfTransferAccountsMessage, final UIMessage uiMessage) {
        String title = null;

        // Compares by type name, so both app and ordinary public-service conversations take the
        // profile lookup path.
        if (uiMessage.getConversationType().getName().equals(Conversation.ConversationType.APP_PUBLIC_SERVICE.getName()) ||
                uiMessage.getConversationType().getName().equals(Conversation.ConversationType.PUBLIC_SERVICE.getName())) {
            Conversation.PublicServiceType publicServiceType;
            // Converts the conversation type's numeric value into the matching public-service type
            // needed for the profile lookup.
            publicServiceType = Conversation.PublicServiceType.setValue(uiMessage.getConversationType().getValue());
            PublicServiceProfile publicServiceProfile;
            publicServiceProfile = RongUserInfoManager.getInstance().getPublicServiceProfile(publicServiceType, uiMessage.getTargetId());

            if (publicServiceProfile != null) {
                title = publicServiceProfile.getName();
            }
        } else {
            UserInfo user = RongUserInfoManager.getInstance().getUserInfo(uiMessage.getSenderUserId());
            if (user != null) {
                title = user.getName();
            }
        }

        // The dialog has a single entry, so index 0 is the delete action.
        String[] items = new String[1];
        items[0] = view.getContext().getResources().getString(R.string._de_dialog_item_message_delete);

        // The cast requires the view's context to be a FragmentActivity, otherwise showing the
        // dialog throws ClassCastException.
        ArraysDialogFragment.newInstance(title, items)
                .setArraysDialogItemListener(new ArraysDialogFragment.OnArraysDialogItemListener() {
                    @Override
                    public void OnArraysDialogItemClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // Deletes only this message by id, and the null callback means the
                            // outcome is not reported back.
                            RongIM.getInstance().deleteMessages(new int[]{uiMessage.getMessageId()}, null);
                        }
                    }
                }).show(((FragmentActivity) view.getContext()).getSupportFragmentManager());

    }
}
