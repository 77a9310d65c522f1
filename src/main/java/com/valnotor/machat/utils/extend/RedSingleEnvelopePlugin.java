/*
 * Adds a red-envelope button for one-to-one chats that hands sending to JrmfRpClient with no
 * wallet check. onClick reads the friend flag cached in PreferenceHelper and compares the target
 * with the current user id, falling back to the id saved in preferences. The user themself or a
 * friend gets the JrmfRpClient single-envelope screen, filled with data from JrmfUserUtils. Anyone
 * else gets a local not-a-friend notice inserted into the private conversation.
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
import com.velnetor.rplib.JrmfRpClient;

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
public class RedSingleEnvelopePlugin implements IPluginModule {
    private static final String TAG = RedSingleEnvelopePlugin.class.getSimpleName();
    private String targetId;

    public RedSingleEnvelopePlugin() {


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
        boolean isFriend=PreferenceHelper.getIsFriend(targetId);
        NLog.e("App", "--isFriend--" + isFriend+"---otherside_id-"+targetId);

        boolean isMyself = false;
        String userId = RongIM.getInstance().getCurrentUserId();
        // When the IM client has no current user id, the saved one is used. If both are empty,
        // isMyself stays false and the friend flag alone decides.
        if(TextUtils.isEmpty(userId)){
             userId = PreferenceHelper.getUser_id();
        }
        if (!TextUtils.isEmpty(userId)) {
            isMyself = userId.equals(targetId);
        }
        if(!isMyself){

            if(!isFriend){
                String friendName = null;
                try {
                    // getName is tried first, then the display name; an exception during lookup
                    // leaves friendName null, so the notice falls back to the bare is_not_friend
                    // text.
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
                if (!TextUtils.isEmpty(friendName)) {
                    contenttext = friendName + RongContext.getInstance().getString(R.string.is_not_friend);
                } else {
                    contenttext = RongContext.getInstance().getString(R.string.is_not_friend);
                }
                InformationNotificationMessage informationMessage = InformationNotificationMessage.obtain(contenttext);
                // The id follows the prefix directly: target "u42" gives
                // "click_this_message_to_add_friendu42". The notice is stored locally with sender
                // "rong".
                informationMessage.setExtra("click_this_message_to_add_friend" + targetId);
                RongIM.getInstance().insertMessage(Conversation.ConversationType.PRIVATE, targetId, "rong", informationMessage, new RongIMClient.ResultCallback<Message>() {

                    @Override
                    public void onSuccess(Message message) {

                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {

                    }
                });
            }else{

                String[] userDatas = JrmfUserUtils.getUserData(currentFragment.getActivity());
                // The array elements are passed in the order 0, 3, 1, 2. The array must hold at
                // least four entries, and this order has to track its layout.
                JrmfRpClient.sendSingleEnvelopeForResult(currentFragment.getActivity(), targetId, userDatas[0], userDatas[3], userDatas[1], userDatas[2], 1);
            }

        }else{

            String[] userDatas = JrmfUserUtils.getUserData(currentFragment.getActivity());
            // The self path makes the same call as the friend path, so the two must stay
            // identical.
            JrmfRpClient.sendSingleEnvelopeForResult(currentFragment.getActivity(), targetId, userDatas[0], userDatas[3], userDatas[1], userDatas[2], 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
