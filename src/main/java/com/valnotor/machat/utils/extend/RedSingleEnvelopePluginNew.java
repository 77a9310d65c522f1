/*
 * Adds a red-envelope button for one-to-one chats that applies the same self and friend checks as
 * RedSingleEnvelopePlugin. A target that is neither the user nor a friend, by the flag cached in
 * PreferenceHelper, gets a local not-a-friend notice in the private conversation with the target
 * id in its extra. For the user themself or a friend, onClick reads the user data through
 * JrmfUserUtils and writes a log line.
 */
package com.valnotor.machat.utils.extend;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.valnotor.machat.R;
import com.valnotor.machat.SealUserInfoManager;
import com.valnotor.machat.db.Friend;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.utils.PreferenceHelper;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.InformationNotificationMessage;

/**
 * 发送单聊红包扩展栏按钮的实现
 */
public class RedSingleEnvelopePluginNew implements IPluginModule {
    private static final String TAG = RedSingleEnvelopePluginNew.class.getSimpleName();
    private String targetId;

    public RedSingleEnvelopePluginNew() {


    }

    @Override
    public Drawable obtainDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.selector_hongbao);
    }

    @Override
    public String obtainTitle(Context context) {
        return context.getString(R.string._s_bribery);
    }

    @Override
    public void onClick(final Fragment currentFragment, final RongExtension extension) {
        //跳转代码
        targetId = extension.getTargetId();
        // The friend flag comes from preferences rather than the server, and it is logged together
        // with the target id.
        boolean isFriend=PreferenceHelper.getIsFriend(targetId);
        NLog.e("App", "--isFriend--" + isFriend+"---otherside_id-"+targetId);

        boolean isMyself = false;
        String userId = RongIM.getInstance().getCurrentUserId();
        if(TextUtils.isEmpty(userId)){
             // The id saved in preferences stands in when the IM client reports no current user.
             // If both are empty, isMyself stays false and the friend flag decides.
             userId = PreferenceHelper.getUser_id();
        }
        if (!TextUtils.isEmpty(userId)) {
            isMyself = userId.equals(targetId);
        }
        if(!isMyself){

            if(!isFriend){
                String friendName = null;
                try {
                    // The name is taken from getName, or from the display name when that is empty;
                    // any exception leaves friendName null.
                    Friend friend = SealUserInfoManager.getInstance().getFriendByID(targetId);
                    if (friend != null) {
                        friendName = friend.getName();
                        if (TextUtils.isEmpty(friendName)) {
                            friendName = friend.getDisplayName();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String contenttext;
                // A found name is placed before the is_not_friend text; otherwise the text stands
                // alone.
                if (!TextUtils.isEmpty(friendName)) {
                    contenttext = friendName + RongContext.getInstance().getString(R.string.is_not_friend);
                } else {
                    contenttext = RongContext.getInstance().getString(R.string.is_not_friend);
                }
                InformationNotificationMessage informationMessage = InformationNotificationMessage.obtain(contenttext);
                // The target id is appended with no separator, so target "u42" yields
                // "click_this_message_to_add_friendu42".
                informationMessage.setExtra("click_this_message_to_add_friend" + targetId);
                // The notice is written only to the local PRIVATE conversation with sender "rong",
                // and both callbacks leave the outcome unhandled.
                RongIM.getInstance().insertMessage(Conversation.ConversationType.PRIVATE, targetId, "rong", informationMessage, new RongIMClient.ResultCallback<Message>() {

                    @Override
                    public void onSuccess(Message message) {

                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {

                    }
                });
            }else{

                 JrmfUserUtils.getUserData(currentFragment.getActivity());
                NLog.e("App", "--isFriend--otherside_id-" );

            }

        }else{

            JrmfUserUtils.getUserData(currentFragment.getActivity());
            NLog.e("App", "--isFriend--otherside_id-" );
        }
    }

    /**
     * No screen here is started for a result, and this callback does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
